/*
 * Qualifier that marks which set of WrapperFactories serves output contexts, retained at runtime.
 */
package jetbrains.datalore.notebook.common.wrapperContextFactory;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

@Qualifier
@Documented
@Retention(value = RetentionPolicy.RUNTIME)
public @interface OutputWrapperFactories {
}
