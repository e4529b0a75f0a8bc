/*
 * Client side of a JSON RPC protocol. send composes each call into a JsonArray and records a
 * Request keyed by the call id. It then either hands the array to the subclass's doSend or queues
 * it until the connected property turns true. onReceive takes a response, removes the matching
 * Request and completes its Async with the deserialized result or throwable. Request and queue
 * state is guarded by one lock, and Async callbacks and doSend run outside it; after dispose the
 * public methods throw IllegalStateException.
 */
package jetbrains.ocelot.ot.rpc.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.async.Asyncs;
import jetbrains.ocelot.base.async.SimpleAsync;
import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.base.function.Function;
import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.base.json.JsonValue;
import jetbrains.ocelot.base.observable.property.PropertyChangeEvent;
import jetbrains.ocelot.base.observable.property.ReadableProperty;
import jetbrains.ocelot.base.registration.Disposable;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.ot.commons.TransportException;
import jetbrains.ocelot.ot.rpc.CallId;
import jetbrains.ocelot.ot.rpc.RpcImplementationException;

public abstract class RpcClient implements Disposable {
  private final ReadableProperty<Boolean> myConnected;
  /**
   * Composed calls made while disconnected, in send order; sendPendingMessages drains them all at
   * once.
   */
  private final Queue<JsonArray> myPendingMessages = new LinkedList<JsonArray>();
  private final ClientRpcPersistentContext myContext;
  /**
   * Outstanding calls by id; an entry lives from send until a response, a send failure or
   * cancelCurrentRequests removes it.
   */
  private final Map<CallId, Request<?>> myRequests = new HashMap<CallId, Request<?>>();
  private final Object myLock = new Object();
  private final Registration myConnectedHandlerRegistration;
  private boolean myDisposed = false;

  protected RpcClient(ReadableProperty<Boolean> connected, ClientRpcPersistentContext persistenceContext) {
    myContext = persistenceContext;
    myConnected = connected;
    // Only a change to true flushes the queue; the registration is kept so dispose can remove the
    // handler.
    myConnectedHandlerRegistration = myConnected.addHandler((PropertyChangeEvent<Boolean> event) -> {
      if (event.getNewValue()) {
        sendPendingMessages();
      }
    });
  }

  /**
   * Composes the call in the context's plain message format; the result type comes from the
   * caller's type argument.
   */
  public final <TypeT> Async<TypeT> send(final String serviceName, final String method, String resultClassName, final Object[] args) {
    return send(new RpcClientMessage(serviceName, method, args), new Function<RpcClientMessage, JsonArray>() {
      public JsonArray apply(RpcClientMessage message) {
        return message.compose(myContext);
      }
    });
  }

  /**
   * Same as the overload above, but RpcClientSerializationUtil wraps the composed call with a
   * routing id.
   */
  public final <TypeT> Async<TypeT> send(final String serviceName, final String method, String resultClassName, final Object[] args, final String routingId) {
    return send(new RpcClientMessage(serviceName, method, args), new Function<RpcClientMessage, JsonArray>() {
      public JsonArray apply(RpcClientMessage message) {
        return RpcClientSerializationUtil.composeRoutingMessage(myContext, routingId, message);
      }
    });
  }

  /**
   * Composition runs before anything is registered, so a message that cannot be composed yields an
   * already failed Async and leaves no entry in myRequests.
   */
  private <TypeT> Async<TypeT> send(RpcClientMessage message, Function<RpcClientMessage, JsonArray> serialize) {
    JsonArray json;
    try {
      json = serialize.apply(message);
    } catch (RuntimeException e) {
      return Asyncs.failure(new RpcImplementationException("Failed to compose message, " + message.getServiceName() + "#" + message.getMethodName(), e));
    }
    SimpleAsync<TypeT> async = new SimpleAsync<TypeT>();
    synchronized (myLock) {
      checkDisposed();
      // The request must be registered before doSend, because both a fast response and onFailure
      // find it by the id read back from the JSON.
      myRequests.put(message.getId(), new Request<TypeT>(async, message.getServiceName()));
    }
    // Connection state is read outside the lock; a connect that comes between the check and the
    // queueing may flush before the message is queued, so the state is read again after it.
    if (myConnected.get()) {
      try {
        doSend(json);
      } catch (RuntimeException e) {
        // A synchronous send failure completes the caller's Async through onFailure instead of
        // throwing from send.
        onFailure(json, new TransportException("Failed to send message: " + json, e));
      }
    } else {
      synchronized (myLock) {
        myPendingMessages.add(json);
      }
      if (myConnected.get()) {
        sendPendingMessages();
      }
    }
    return async;
  }

  private void sendPendingMessages() {
    List<JsonArray> messages;
    synchronized (myLock) {
      checkDisposed();
      // Copying and clearing under the lock gives each concurrent flush a disjoint batch, so no
      // message goes out twice; the sending itself happens after the lock is released.
      messages = new ArrayList<JsonArray>(myPendingMessages);
      myPendingMessages.clear();
    }
    for (JsonArray message : messages) {
      try {
        doSend(message);
      } catch (RuntimeException e) {
        // A failed message fails only its own request; the loop goes on with the rest.
        onFailure(message, new TransportException("Failed to send message: " + message, e));
      }
    }
  }

  /**
   * Called without the lock held; an implementation may report failure by throwing a
   * RuntimeException or by calling onFailure.
   */
  protected abstract void doSend(JsonArray message);

  /**
   * Expects element 1 of the response to be the status, "k" for success or "f" for failure, and
   * element 2 the serialized value. The matching request is looked up first, and an unknown or
   * already answered id throws IllegalArgumentException.
   */
  public void onReceive(JsonArray message) {
    final Request<?> request = popRequest(message);
    String status = message.getString(1);
    JsonValue result = message.get(2);
    if ("k".equals(status)) {
      succeed(request, result);
    } else if ("f".equals(status)) {
      fail(request, result);
    } else {
      throw new IllegalArgumentException("Malformed response, unknown status code=" + status + ", message=" + message);
    }
  }

  @SuppressWarnings("unchecked")
  private <ResultT> void succeed(final Request<ResultT> request, JsonValue response) {
    // The cast to ResultT is unchecked, so a result of another type surfaces only where the caller
    // uses it.
    process(response, request, new Function<JsonValue, Object>() {
      public Object apply(JsonValue value) {
        return myContext.deserialize(value);
      }
    }, new Consumer<Object>() {
      public void accept(Object value) {
        request.async.success((ResultT)value);
      }
    });
  }

  private void fail(final Request<?> request, JsonValue response) {
    process(response, request, new Function<JsonValue, Throwable>() {
      public Throwable apply(JsonValue value) {
        // A failure payload must deserialize to a Throwable; otherwise the ClassCastException is
        // caught in process and becomes an RpcImplementationException on the Async.
        return (Throwable)myContext.deserialize(value);
      }
    }, new Consumer<Throwable>() {
      public void accept(Throwable value) {
        request.async.failure(value);
      }
    });
  }

  /**
   * Only the reader is guarded: a deserialization error fails the request, while an exception
   * thrown while completing the Async propagates to the caller of onReceive.
   */
  private <ValueT, ResultT> void process(JsonValue response, Request<ResultT> request, Function<JsonValue, ValueT> reader, Consumer<ValueT> processor) {
    ValueT value;
    try {
      value = reader.apply(response);
    } catch (RuntimeException e) {
      request.async.failure(new RpcImplementationException("Failed to read response value: " + response, e));
      return;
    }
    processor.accept(value);
  }

  public void cancelCurrentRequests() {
    List<Request<?>> cp;
    synchronized (myLock) {
      checkDisposed();
      // Requests are copied and cleared under the lock and failed outside it, so listeners on the
      // Asyncs never run while the lock is held. A later response for one of these ids finds no
      // request and throws in popRequest.
      cp = new ArrayList<Request<?>>(myRequests.values());
      myRequests.clear();
    }
    for (Request<?> request : cp) {
      request.async.failure(new TransportException("request cancelled: " + request.serviceName));
    }
  }

  @Override
  public void dispose() {
    synchronized (myLock) {
      checkDisposed();
      // Removing the handler stops later connection changes from triggering a flush; a second
      // dispose throws because checkDisposed runs first.
      myConnectedHandlerRegistration.remove();
      myDisposed = true;
    }
  }

  /**
   * Takes the lock itself; Java monitors are reentrant, so callers already holding myLock can call
   * it.
   */
  private void checkDisposed() {
    synchronized (myLock) {
      if (myDisposed) {
        throw new IllegalStateException("RpcClient is disposed");
      }
    }
  }

  /**
   * Subclasses call this to fail a call whose message could not be delivered; the request id is
   * read from the message itself.
   */
  protected void onFailure(JsonArray message, Throwable t) {
    popRequest(message).async.failure(t);
  }

  private Request<?> popRequest(JsonArray message) {
    CallId id = CallId.readFrom(message);
    Request<?> request;
    synchronized (myLock) {
      checkDisposed();
      request = myRequests.remove(id);
      if (request == null) {
        throw new IllegalArgumentException("No request with id=" + id + ", message=" + message);
      }
    }
    return request;
  }

  public boolean hasRequest(CallId callId) {
    synchronized (myLock) {
      checkDisposed();
      return myRequests.containsKey(callId);
    }
  }

  /**
   * Pairs a pending Async with its service name, which is used only in the cancellation message.
   */
  private static class Request<TypeT> {
    private final SimpleAsync<TypeT> async;
    private final String serviceName;

    Request(SimpleAsync<TypeT> async, String serviceName) {
      this.async = async;
      this.serviceName = serviceName;
    }
  }
}
