/*
 * Runtime injection qualifier separating this binding from other bindings of the same injected
 * type.
 */
package jetbrains.datalore.platform.services.qualifier.inputContext;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

@Documented
@Qualifier
@Retention(RetentionPolicy.RUNTIME)
public @interface InputContext {
}
