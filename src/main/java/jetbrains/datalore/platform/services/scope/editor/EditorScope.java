/*
 * Runtime scope annotation: a marked binding yields one instance per component declaring this
 * scope.
 */
package jetbrains.datalore.platform.services.scope.editor;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

@Scope
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface EditorScope {
}
