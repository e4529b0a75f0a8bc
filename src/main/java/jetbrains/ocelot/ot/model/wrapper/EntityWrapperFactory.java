package jetbrains.ocelot.ot.model.wrapper;

import jetbrains.ocelot.ot.model.entity.Entity;

/**
 * Makes the wrapper of an entity, or gives null for an entity whose concept it does not know.
 */
public interface EntityWrapperFactory {
  /**
   * The context is passed so the new wrapper can register itself there through its constructor.
   */
  EntityWrapper<?> createWrapperFor(WrapperContext ctx, Entity entity);
}
