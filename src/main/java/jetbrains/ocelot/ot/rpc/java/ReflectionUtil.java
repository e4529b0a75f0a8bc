package jetbrains.ocelot.ot.rpc.java;

import java.lang.reflect.Method;

public final class ReflectionUtil {
  /**
   * The public method with the given name and number of parameters, or null.
   */
  public static Method findMethod(Class<?> cl, String name, int parametersCount) {
    // getMethods includes inherited public methods; with overloads of equal arity, whichever the
    // array lists first wins.
    for (Method method : cl.getMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == parametersCount) {
        return method;
      }
    }
    return null;
  }

  private ReflectionUtil() {
  }
}
