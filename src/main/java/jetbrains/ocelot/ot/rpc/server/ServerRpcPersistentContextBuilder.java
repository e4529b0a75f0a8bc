package jetbrains.ocelot.ot.rpc.server;

import java.util.EnumMap;
import java.util.Map;

import jetbrains.ocelot.base.persister.Persister;
import jetbrains.ocelot.ot.rpc.ClientKind;

/**
 * Collects persisters per client kind, each kind registered at most once as either a common or a
 * per-call persister, and hands both maps to the context constructor. The constructor copies the
 * entries, so additions made after build do not affect an existing context.
 */
public class ServerRpcPersistentContextBuilder {
  private Map<ClientKind, Persister<Object>> myCommonPersisters = new EnumMap<ClientKind, Persister<Object>>(ClientKind.class);
  private Map<ClientKind, PerCallPersister> myPerCallPersisters = new EnumMap<ClientKind, PerCallPersister>(ClientKind.class);

  public ServerRpcPersistentContextBuilder addCommonPersister(ClientKind kind, Persister<Object> persister) {
    checkId(kind);
    myCommonPersisters.put(kind, persister);
    return this;
  }

  public ServerRpcPersistentContextBuilder addPerCallPersister(ClientKind kind, PerCallPersister persister) {
    checkId(kind);
    myPerCallPersisters.put(kind, persister);
    return this;
  }

  public ServerRpcPersistentContext build() {
    return new ServerRpcPersistentContext(myCommonPersisters, myPerCallPersisters);
  }

  /**
   * For example, addCommonPersister(JAVA, ...) followed by addPerCallPersister(JAVA, ...) throws
   * here.
   */
  private void checkId(ClientKind kind) {
    if (myCommonPersisters.containsKey(kind) || myPerCallPersisters.containsKey(kind)) {
      throw new IllegalStateException("persister for client kind " + kind + " has been already registered");
    }
  }
}
