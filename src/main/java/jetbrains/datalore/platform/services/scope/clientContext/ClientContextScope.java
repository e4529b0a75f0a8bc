/*
 * Runtime scope annotation: marked bindings live once per component instance that declares this
 * scope.
 */
package jetbrains.datalore.platform.services.scope.clientContext;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

@Scope
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface ClientContextScope {
}
