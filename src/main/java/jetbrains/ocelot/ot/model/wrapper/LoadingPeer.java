package jetbrains.ocelot.ot.model.wrapper;

import java.util.Collection;
import java.util.List;

import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntityReference;
import jetbrains.ocelot.ot.model.entity.ReferenceStatus;

/**
 * Where a context loads its entities from and gives its roots back to; the results are the
 * wrappers the given context makes for the loaded entities. A timeout of zero or less means no
 * limit.
 */
public interface LoadingPeer {
  /**
   * Gives back the loaded root with this id; the local peer ignores an id that is not a loaded
   * root.
   */
  void unloadRoot(EntityId id);

  /**
   * Gives back several roots at once; dispose calls it only with a non-empty set.
   */
  void unloadRoots(Collection<EntityId> ids);

  /**
   * Whether the referenced entity is already loaded.
   */
  ReferenceStatus getReferenceStatus(EntityReference reference);

  <WrapperT extends EntityWrapper<?>> Async<WrapperT> loadEntity(EntityReference reference, WrapperContext wrapperContext);

  <WrapperT extends EntityWrapper<?>> Async<List<WrapperT>> loadEntities(Iterable<EntityReference> references, WrapperContext wrapperContext);

  <WrapperT extends EntityWrapper<?>> Async<WrapperT> loadEntity(EntityReference reference, WrapperContext wrapperContext, int timeoutMillis);

  <WrapperT extends EntityWrapper<?>> Async<List<WrapperT>> loadEntities(Iterable<EntityReference> references, WrapperContext wrapperContext, int timeoutMillis);
}
