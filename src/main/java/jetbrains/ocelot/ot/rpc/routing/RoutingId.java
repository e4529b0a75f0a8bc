/*
 * Annotation with no elements, allowed only on parameters and retained at runtime so reflection
 * can read it.
 */
package jetbrains.ocelot.ot.rpc.routing;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface RoutingId {
}
