package jetbrains.ocelot.ot.rpc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an RPC service interface; name is the service name calls carry. Only methods of interfaces
 * marked so can be called.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface OtRpcService {
  /**
   * Read at runtime, hence the RUNTIME retention.
   */
  String name();

  boolean client();
}
