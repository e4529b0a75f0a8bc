package jetbrains.ocelot.ot.rpc;

/**
 * Base of every RPC service interface.
 */
public interface RpcService {
}
