package jetbrains.ocelot.ot.rpc.client;

/**
 * A client stub of a service; it sends its calls through the client it is given.
 */
public interface ClientRpcService {
  void setClient(RpcClient client);
}
