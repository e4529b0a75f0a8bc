/*
 * Encodes and decodes RPC values for each call using a persister that is chosen by the calling
 * client's kind and installed as the inherited default persister. setConfiguration binds a call id
 * to the persister registered for its client kind, serialize and deserialize look that binding up
 * through prepare before using the inherited machinery, and finalizeConfiguration drops the
 * binding and releases per-call state. Per-call persisters are wrapped in an adapter that is told
 * which call is being served. One lock covers every operation, because prepare swaps the shared
 * inherited default persister. Calls are expected in the order setConfiguration, then any
 * serialize or deserialize, then finalizeConfiguration.
 */
package jetbrains.ocelot.ot.rpc.server;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.base.json.JsonValue;
import jetbrains.ocelot.base.persister.Persister;
import jetbrains.ocelot.ot.rpc.CallId;
import jetbrains.ocelot.ot.rpc.ClientKind;
import jetbrains.ocelot.ot.rpc.java.ClassGetterImpl;
import jetbrains.ocelot.ot.rpc.java.SerializablePersister;
import jetbrains.ocelot.ot.rpc.persistence.RpcPersistentContext;

public final class ServerRpcPersistentContext extends RpcPersistentContext {
  private static final Logger LOG = Logger.getLogger(ServerRpcPersistentContext.class.getName());

  /**
   * Registers Java serialization for JAVA clients as the only client-kind persister.
   */
  public static ServerRpcPersistentContext newInstance() {
    return new ServerRpcPersistentContextBuilder()
        .addCommonPersister(ClientKind.JAVA, new SerializablePersister())
        .build();
  }

  public static ServerRpcPersistentContext javaOnlyInstance() {
    return new ServerRpcPersistentContextBuilder()
        .addCommonPersister(ClientKind.JAVA, new SerializablePersister())
        .build();
  }

  /**
   * Holds the persister chosen for each configured call; setConfiguration adds entries and
   * finalizeConfiguration removes them.
   */
  private final Map<CallId, Persister<Object>> myCallIdToDefaultPersister = new HashMap<CallId, Persister<Object>>();
  /**
   * Filled only in the constructor and read afterwards under myLock.
   */
  private final Map<ClientKind, Persister<Object>> myPersisters = new EnumMap<ClientKind, Persister<Object>>(ClientKind.class);
  private final Object myLock = new Object();

  /**
   * The builder rejects a kind registered in both maps, so putting the adapters after the common
   * persisters never replaces an entry.
   */
  ServerRpcPersistentContext(Map<ClientKind, Persister<Object>> commonPersisters, Map<ClientKind, PerCallPersister> perCallPersisters) {
    super(new ClassGetterImpl());
    myPersisters.putAll(commonPersisters);
    for (ClientKind kind : perCallPersisters.keySet()) {
      myPersisters.put(kind, new PerCallPersisterAdapter(perCallPersisters.get(kind)));
    }
  }

  /**
   * Locked so that registration cannot interleave with prepare swapping the default persister in
   * the middle of a call.
   */
  @Override
  public <TypeT> void register(Class<TypeT> cl, Persister<TypeT> persister) {
    synchronized (myLock) {
      super.register(cl, persister);
    }
  }

  @Override
  public void setDefaultPersister(Persister<Object> persister) {
    // prepare reaches this while already holding myLock; Java monitors are reentrant, so the
    // nested lock does not block.
    synchronized (myLock) {
      super.setDefaultPersister(persister);
    }
  }

  /**
   * prepare and serialize run under one lock, so another call cannot swap the default persister
   * between them.
   */
  public JsonValue serialize(CallId callId, Object value) {
    synchronized (myLock) {
      prepare(callId);
      return serialize(value);
    }
  }

  /**
   * The blob is the JSON text of an array; each element is decoded separately with the persister
   * installed for this call.
   */
  public Object[] deserialize(CallId callId, String valuesBlob) {
    synchronized (myLock) {
      prepare(callId);
      JsonArray values = getJsonArrayPersister().deserialize(valuesBlob);
      final Object[] result = new Object[values.size()];
      for (int i = 0; i < values.size(); i++) {
        result[i] = deserialize(values.get(i));
      }
      return result;
    }
  }

  /**
   * Parses the whole array but decodes only the element at index.
   */
  public Object deserializeAt(CallId callId, String valuesBlob, int index) {
    synchronized (myLock) {
      prepare(callId);
      JsonArray values = getJsonArrayPersister().deserialize(valuesBlob);
      return deserialize(values.get(index));
    }
  }

  /**
   * Must run with myLock held. The adapter receives the call id before it is installed, so its
   * serialize passes the right call to the per-call persister.
   */
  private void prepare(CallId callId) {
    checkCallId(callId);
    Persister<Object> persister = myCallIdToDefaultPersister.get(callId);
    if (persister instanceof PerCallPersisterAdapter) {
      ((PerCallPersisterAdapter) persister).myCallId.set(callId);
    }
    setDefaultPersister(persister);
  }

  /**
   * For an unknown kind other than DEFAULT, the call is left unbound and only a warning is logged,
   * which is skipped for GWT. DEFAULT with no registered persister is still bound, with a null
   * persister.
   */
  void setConfiguration(CallId callId, ClientKind kind, String configuration) {
    synchronized (myLock) {
      checkCallId(callId);
      Persister<Object> persister = myPersisters.get(kind);
      if (ClientKind.DEFAULT != kind && persister == null) {
        if (ClientKind.GWT != kind) {
          LOG.warning("unknown client kind=" + kind + ", call id=" + callId + ", configuration="+configuration);
        }
        return;
      }
      if (persister instanceof PerCallPersisterAdapter) {
        ((PerCallPersisterAdapter) persister).setConfiguration(callId, configuration);
      }
      myCallIdToDefaultPersister.put(callId, persister);
    }
  }

  /**
   * Removing an unknown or already finalized call id does nothing.
   */
  void finalizeConfiguration(CallId callId) {
    synchronized (myLock) {
      Persister<Object> defaultPersister = myCallIdToDefaultPersister.remove(callId);
      if (defaultPersister instanceof PerCallPersisterAdapter) {
        ((PerCallPersisterAdapter) defaultPersister).release(callId);
      }
    }
  }

  private void checkCallId(CallId callId) {
    if (callId == null) {
      throw new IllegalArgumentException();
    }
  }

  /**
   * A single instance serves every call of its client kind; myCallId holds the call that prepare
   * set most recently, and deserialize does not use it.
   */
  private final static class PerCallPersisterAdapter implements Persister<Object> {
    private final AtomicReference<CallId> myCallId = new AtomicReference<CallId>();
    private final PerCallPersister myPerCallPersister;

    private PerCallPersisterAdapter(PerCallPersister persister) {
      myPerCallPersister = persister;
    }

    @Override
    public Object deserialize(String value) {
      return myPerCallPersister.deserialize(value);
    }

    @Override
    public String serialize(Object value) {
      CallId callId = myCallId.get();
      if (callId == null) {
        // Reached when serialize runs before any prepare has set a call id on this adapter.
        throw new IllegalStateException("No call id for per-call persister " + myPerCallPersister + ", value=" + value);
      }
      return myPerCallPersister.serialize(callId, value);
    }

    private void release(CallId callId) {
      myPerCallPersister.release(callId);
    }

    private void setConfiguration(CallId callId, String configuration) {
      myPerCallPersister.setConfiguration(callId, configuration);
    }
  }
}
