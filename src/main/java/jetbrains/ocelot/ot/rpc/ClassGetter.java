package jetbrains.ocelot.ot.rpc;

/**
 * Resolves a class by its name; may throw a RuntimeException for an unknown name.
 */
public interface ClassGetter {
  Class<?> get(String className);
}
