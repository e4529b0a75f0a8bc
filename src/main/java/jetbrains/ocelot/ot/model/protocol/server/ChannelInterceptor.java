package jetbrains.ocelot.ot.model.protocol.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import jetbrains.ocelot.ot.model.protocol.OtChannel;

/**
 * Sees each message sent to a channel, may change its arguments in place, and takes the message
 * instead of the channel by returning true.
 */
interface ChannelInterceptor {
  /**
   * Returning true means the channel never sees the message.
   */
  boolean intercept(String message, Object[] arguments);

  static OtChannel wrap(OtChannel channel, ChannelInterceptor interceptor) {
    return (OtChannel) Proxy.newProxyInstance(OtChannel.class.getClassLoader(), new Class<?>[] {OtChannel.class}, (proxy, method, args) -> {
      // Methods declared by Object, such as toString, always reach the channel.
      if (method.getDeclaringClass() == OtChannel.class && interceptor.intercept(method.getName(), args)) {
        return null;
      }
      try {
        return method.invoke(channel, args);
      } catch (InvocationTargetException e) {
        // Unwrapped, so the caller gets the channel's own exception, not the reflection wrapper.
        throw e.getCause();
      }
    });
  }
}
