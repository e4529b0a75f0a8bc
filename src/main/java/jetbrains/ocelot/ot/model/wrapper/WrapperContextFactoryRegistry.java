package jetbrains.ocelot.ot.model.wrapper;

/**
 * Adds a set of wrapper factories to an existing context.
 */
public interface WrapperContextFactoryRegistry {
  /**
   * Factories added here come after any the context already holds.
   */
  void addFactories(WrapperContext context);
}
