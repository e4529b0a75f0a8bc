/*
 * Root wrapper for one user's computations, holding ComputationInfoWrapper children in an
 * observable set under the COMPUTATIONS child id. Both getWrapper methods scan that set in turn
 * and return the first wrapper whose computation id or file id equals the argument. They return
 * null when nothing matches or the argument is null. UserComputationsModel finds entries by file
 * id through this class.
 */
package jetbrains.datalore.platform.services.computation.model.info;

import jetbrains.datalore.platform.services.computation.ComputationId;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityId;
import jetbrains.ocelot.base.observable.collections.set.ObservableSet;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityChildId;
import jetbrains.ocelot.ot.model.entity.EntityConceptId;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.wrapper.EntityWrapper;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

public class UserComputations extends EntityWrapper<EntityWrapper<?>> {
  public static final EntityConceptId CONCEPT_ID = new EntityConceptId("QdtVUXxw0MKvSe9NmBGHKx", "UserComputations");
  public static final EntityChildId COMPUTATIONS = new EntityChildId("WIqqZl2fvwy7DmVWOvSsBh", "userComputations.computations", EntityChildId.MULTI);
  /**
   * Fetched once at construction and returned by getComputations, so callers such as
   * UserComputationsModel add and remove entries through this same set.
   */
  private final ObservableSet<ComputationInfoWrapper> myComputations = getChildren(COMPUTATIONS);

  /**
   * Makes a new entity of this concept with the given id.
   */
  public UserComputations(WrapperContext ctx, EntityId id) {
    super(ctx, new Entity(CONCEPT_ID, id));
  }

  public UserComputations(WrapperContext ctx, Entity entity) {
    super(ctx, entity);
    if (!entity.getConceptId().equals(CONCEPT_ID)) {
      throw new IllegalArgumentException();
    }
  }

  public ComputationInfoWrapper getWrapper(ComputationId computationId) {
    if (computationId == null) {
      return null;
    }
    // The scan follows the set's iteration order, so if two entries share a computation id, which
    // one is returned depends on that order.
    for (ComputationInfoWrapper infoWrapper : getComputations()) {
      if (computationId.equals(infoWrapper.computationId().get())) {
        return infoWrapper;
      }
    }
    return null;
  }

  public ComputationInfoWrapper getWrapper(VfsEntityId fileId) {
    if (fileId == null) {
      return null;
    }
    for (ComputationInfoWrapper infoWrapper : getComputations()) {
      if (fileId.equals(infoWrapper.fileId().get())) {
        return infoWrapper;
      }
    }
    return null;
  }

  public ObservableSet<ComputationInfoWrapper> getComputations() {
    return myComputations;
  }
}
