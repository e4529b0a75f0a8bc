/*
 * Resolves a fully qualified class name with Class.forName and turns a missing class into an
 * IllegalArgumentException that keeps the cause.
 */
package jetbrains.ocelot.ot.rpc.java;

import jetbrains.ocelot.ot.rpc.ClassGetter;

public class ClassGetterImpl implements ClassGetter {
  @Override
  public Class<?> get(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException("No class " + className, e);
    }
  }
}
