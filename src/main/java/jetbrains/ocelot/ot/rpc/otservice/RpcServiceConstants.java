/*
 * Default short name that RpcServiceEndpoint reports when no service name is given.
 */
package jetbrains.ocelot.ot.rpc.otservice;

public final class RpcServiceConstants {
  public static final String SERVICE_SHORT_NAME = "otrpc";

  private RpcServiceConstants() {
  }
}
