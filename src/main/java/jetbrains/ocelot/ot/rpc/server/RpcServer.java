/*
 * Decodes incoming RPC arrays, dispatches each call to a service through RpcServiceCaller and
 * sends back one reply per call. Subclasses supply service lookup and the outgoing channel. A
 * request holds the id, a configuration array at index 1 and call data from index 2. A reply is
 * [id, "k" or "f", serialized value], and the call's configuration in the persistent context is
 * finalized after every reply.
 */
package jetbrains.ocelot.ot.rpc.server;

import java.util.logging.Level;
import java.util.logging.Logger;

import jetbrains.ocelot.base.function.Functions;
import jetbrains.ocelot.base.function.Predicate;
import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.base.json.JsonValue;
import jetbrains.ocelot.ot.commons.protocol.OtRejectionException;
import jetbrains.ocelot.ot.commons.protocol.RejectionReason;
import jetbrains.ocelot.ot.rpc.CallId;
import jetbrains.ocelot.ot.rpc.ClientKind;
import jetbrains.ocelot.ot.rpc.RpcImplementationException;
import jetbrains.ocelot.ot.rpc.RpcService;

public abstract class RpcServer {
  private static final Logger LOG = Logger.getLogger(RpcServer.class.getName());

  private final RpcServiceCaller myCaller;
  /**
   * Defaults to never busy; volatile so a predicate set later is seen by receiving threads.
   */
  private volatile Predicate<String> myBusyPredicate = Functions.alwaysFalse();

  protected RpcServer(RpcServiceCaller caller) {
    myCaller = caller;
  }

  protected abstract RpcService getService(CallId callId, String serviceName);

  protected abstract void send(JsonArray message);

  public final void onReceive(JsonArray message) {
    CallId id = CallId.readFrom(message);
    if (id == null) {
      LOG.warning("RPC message without id, message=" + message);
      // Without an id the reply goes out under a new CallId, since the caller's id cannot be read.
      sendFailure(new CallId(), new RuntimeException("malformed message"));
      return;
    }
    try {
      Message call = new Message(message, 2);
      // Configuration is stored before the busy check, so even a rejected call has a configuration
      // that is finalized when its failure is sent.
      configurePersistentContext(id, message.getArray(1));
      if (myBusyPredicate.test(call.getServiceName())) {
        LOG.info("Reject RPC call because service '" + call.getServiceName() + "' is busy: message=" + message);
        // Calls to a busy service are rejected with TIMEOUT without invoking the service.
        sendFailure(call.getId(), new OtRejectionException(RejectionReason.TIMEOUT));
        return;
      }

      final RpcService service = getService(id, call.getServiceName());
      if (service == null) {
        throw new IllegalStateException("No service implementation for " + call.getServiceName());
      }
      // The reply is sent when the Async completes, possibly later and on another thread;
      // exceptions thrown before that, including from the reflective invoke, are caught below and
      // sent as failures.
      myCaller.call(service, call).onResult(
          value -> sendSuccess(id, value),
          error -> sendFailure(id, error));
    } catch (RuntimeException e) {
      LOG.log(Level.WARNING, "Failed to process RPC message=" + message, e);
      sendFailure(id, e);
    }
  }

  private void configurePersistentContext(CallId callId, JsonArray config) {
    ClientKind kind = ClientKind.get(config.getString(0));
    // Example: a one-element config gives null for additional, while a two-element config passes
    // its second string.
    String additional = config.size() == 1 ? null : config.getString(1);
    myCaller.getPersistentContext().setConfiguration(callId, kind, additional);
  }

  private void sendSuccess(CallId callId, Object value) {
    try {
      final JsonArray json = new JsonArray();
      json.add(callId.getId());
      json.add("k"); // k for ok
      json.add(serialize(callId, value));
      send(json);
    } catch (RuntimeException e) {
      LOG.log(Level.SEVERE, "Send failure, call id=" + callId + ", value=" + value, e);
      // If serializing or sending a result throws, a failure reply wrapping that error is
      // attempted instead.
      sendFailure(callId, new RpcImplementationException(e));
    } finally {
      myCaller.getPersistentContext().finalizeConfiguration(callId);
    }
  }

  private void sendFailure(CallId callId, Throwable error) {
    try {
      final JsonArray json = new JsonArray();
      json.add(callId.getId());
      json.add("f"); // f for failure
      json.add(serialize(callId, error));
      send(json);
    } catch (RuntimeException e) {
      // A failure reply that cannot itself be sent is only logged, and the client receives nothing
      // for this call.
      LOG.log(Level.SEVERE, "Send failure, call id=" + callId + ", reason=" + e.getMessage() + ", original error=" + error, error);
    } finally {
      myCaller.getPersistentContext().finalizeConfiguration(callId);
    }
  }

  private JsonValue serialize(CallId callId, Object value) {
    return myCaller.getPersistentContext().serialize(callId, value);
  }

  void setBusyPredicate(Predicate<String> busyPredicate) {
    myBusyPredicate = busyPredicate;
  }

}
