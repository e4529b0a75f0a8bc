package jetbrains.ocelot.ot.model.wrapper;

/**
 * Makes new contexts that already hold their wrapper factories.
 */
public interface WrapperContextFactory {
  /**
   * Callers get a context with factories added, ready for getWrapperFor.
   */
  WrapperContext create();
}
