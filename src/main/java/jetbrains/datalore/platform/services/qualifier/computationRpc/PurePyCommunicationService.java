/*
 * Runtime-retained javax.inject qualifier that tells apart otherwise identical injected bindings
 * of the same type.
 */
package jetbrains.datalore.platform.services.qualifier.computationRpc;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

@Documented
@Qualifier
@Retention(RetentionPolicy.RUNTIME)
public @interface PurePyCommunicationService {
}
