/*
 * Builds a WrapperContext whose factory turns an entity into a UserComputations or a
 * ComputationInfoWrapper by its concept id, and returns null for any other concept.
 */
package jetbrains.datalore.platform.services.computation.model.info;

import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

public final class ContextUtil {
  public static WrapperContext createWrapperContext() {
    WrapperContext context = new WrapperContext();
    context.addEntityWrapperFactory((ctx, e) -> {
      if (UserComputations.CONCEPT_ID.equals(e.getConceptId())) {
        return new UserComputations(ctx, e);
      } else if (ComputationInfoWrapper.CONCEPT_ID.equals(e.getConceptId())) {
        return new ComputationInfoWrapper(ctx, e);
      }
      return null;
    });
    return context;
  }

  /**
   * Private so the class is used only through its static method.
   */
  private ContextUtil() {
  }
}
