/*
 * Invokes a service method by reflection from a decoded Message and returns its result as a
 * thread-safe Async. The method is found by runtime class, method name and parameter count,
 * cached, checked against the class's annotated service interfaces, and given arguments
 * deserialized through the shared persistent context. Failures from lookup, validation, argument
 * decoding and the invoked method are wrapped in RpcImplementationException.
 */
package jetbrains.ocelot.ot.rpc.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.async.Asyncs;
import jetbrains.ocelot.base.async.ThreadSafeAsync;
import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.base.values.Pair;
import jetbrains.ocelot.ot.rpc.RpcImplementationException;
import jetbrains.ocelot.ot.rpc.RpcService;
import jetbrains.ocelot.ot.rpc.java.ReflectionUtil;

public final class RpcServiceCaller {
  private final ServerRpcPersistentContext myContext;
  /**
   * The key joins class name, method name and count with '#'; for example, a two-argument get on
   * class a.Impl gives "a.Impl#get#2".
   */
  private final Map<String, Method> myMethodsCache = new ConcurrentHashMap<>();

  public RpcServiceCaller(ServerRpcPersistentContext context) {
    myContext = context;
  }

  ServerRpcPersistentContext getPersistentContext() {
    return myContext;
  }

  Async<Object> call(RpcService service, Message msg) {
    Object value = invoke(service, msg);
    // A null return becomes an already-completed Async whose result is null.
    if (value == null) return Asyncs.constant(null);
    if (value instanceof Async) {
      // The service's Async is bridged into a ThreadSafeAsync that completes with the same result
      // or error.
      ThreadSafeAsync<Object> async = new ThreadSafeAsync<>();
      ((Async) value).onResult(
          result -> async.success(result),
          (Consumer<Throwable>) throwable -> async.failure(throwable));
      return async;
    }

    throw new RpcImplementationException("Not async method return type");
  }

  private Object invoke(Object toInvoke, Message invocationParams) {
    Pair<Method, Object[]> methodWithArgs = null;

    try {
      methodWithArgs = getMethodWithArgs(toInvoke.getClass(), invocationParams);
      validate(methodWithArgs.first, toInvoke.getClass());
      return methodWithArgs.getFirst().invoke(toInvoke, methodWithArgs.getSecond());
    } catch (InvocationTargetException e) {
      // The method's own exception is unwrapped from InvocationTargetException and kept as the
      // cause.
      throw new RpcImplementationException(composeInvocationFailureMessage(methodWithArgs, invocationParams), e.getCause());
    } catch (IllegalAccessException | RuntimeException e) {
      // If the lookup failed, methodWithArgs is still null and the message omits the method.
      throw new RpcImplementationException(composeInvocationFailureMessage(methodWithArgs, invocationParams), e);
    }
  }

  private void validate(Method method, Class<?> clazz) {
    // Only interfaces the runtime class declares directly are checked, and only those carrying the
    // OtRpcService annotation; the first one declaring a method with the same name and parameter
    // types lets the call through.
    for (Class<?> anInterface : clazz.getInterfaces()) {
      if (!anInterface.isAnnotationPresent(jetbrains.ocelot.ot.rpc.annotation.OtRpcService.class)) continue;
      try {
        anInterface.getMethod(method.getName(), method.getParameterTypes());
        return;
      } catch (NoSuchMethodException e) {
        // ignore
      }
    }
    throw new IllegalArgumentException("Trying to invoke method which isn't presented in interface");
  }

  private String composeInvocationFailureMessage(Pair<Method, Object[]> methodWithArgs, Message request) {
    return "Failed to invoke"
        + (methodWithArgs == null ?
        " method, " : ":\n" + methodWithArgs.getFirst() + "\nfor " + Arrays.toString(methodWithArgs.getSecond()) + "\n")
        + ", request=" + request;
  }

  private Pair<Method, Object[]> getMethodWithArgs(Class<?> declaringClass, Message invocationParams) {
    String descriptor = declaringClass.getName() + '#' + invocationParams.getMethodName() + '#' + invocationParams.getParametersLength();
    // When findMethod returns null, computeIfAbsent stores no entry, so the lookup is repeated on
    // the next call.
    Method method = myMethodsCache.computeIfAbsent(descriptor, key -> ReflectionUtil.findMethod(declaringClass, invocationParams.getMethodName(), invocationParams.getParametersLength()));
    if (method == null) {
      throw new RpcImplementationException("No method with name '" + invocationParams.getMethodName() + "' and " + invocationParams.getParametersLength() +
          " parameters found in " + declaringClass);
    }

    return new Pair<>(method, getMethodArgs(method, invocationParams));
  }

  private Object[] getMethodArgs(Method method, Message invocationParams) {
    final Class<?>[] argTypes = method.getParameterTypes();

    if (argTypes.length != invocationParams.getParametersLength()) {
      throw new IllegalArgumentException("Invalid method " + method + " for " + invocationParams);
    }

    // All arguments are decoded at once from the single serialized string, keyed by the call id.
    return myContext.deserialize(invocationParams.getId(), invocationParams.getParameters());
  }

}
