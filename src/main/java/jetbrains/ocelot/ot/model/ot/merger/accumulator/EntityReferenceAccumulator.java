/*
 * Folds add-to-set and remove-from-set operations on a set of entity references into a minimal
 * sequence, using each reference as its own role. The nested util tells the base accumulator how
 * to classify, read and rebuild these operations. Its data object pairs the reference with its
 * single-role flag.
 */
package jetbrains.ocelot.ot.model.ot.merger.accumulator;

import java.util.Set;

import jetbrains.ocelot.ot.model.entity.EntityReference;
import jetbrains.ocelot.ot.model.ot.AddChangeRemoveUtil;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.primitives.set.AddToSetOperation;
import jetbrains.ocelot.ot.model.ot.primitives.set.ChangeSetOperation;
import jetbrains.ocelot.ot.model.ot.primitives.set.RemoveFromSetOperation;

public class EntityReferenceAccumulator
    extends AddChangeRemoveAccumulator<Set<EntityReference>, EntityReference, EntityReferenceAccumulator.EntityReferenceData, EntityReference> {

  public EntityReferenceAccumulator() {
    // No merger is supplied. The util below never reports an operation as a change, so there are
    // no inner operations to merge.
    super(null, new ReferenceOperationUtil());
  }

  private static class ReferenceOperationUtil
      implements AddChangeRemoveUtil<Set<EntityReference>, EntityReference, EntityReferenceData, EntityReference> {

    @Override
    public boolean isAdd(Operation<?> op) {
      return op instanceof AddToSetOperation;
    }

    @Override
    public boolean isRemove(Operation<?> op) {
      return op instanceof RemoveFromSetOperation;
    }

    @Override
    public boolean isChange(Operation<?> op) {
      // Reference sets have only adds and removes, which matches createChange refusing to build a
      // change.
      return false;
    }

    @Override
    public EntityReference getRole(Operation<Set<EntityReference>> op) {
      // The role is the referenced item itself, so each reference is tracked on its own and a
      // later add or remove of the same reference meets its earlier counterpart.
      return ((ChangeSetOperation<EntityReference>) op).getItem();
    }

    @Override
    public EntityReferenceData getData(Operation<Set<EntityReference>> op) {
      ChangeSetOperation<EntityReference> changeSetOp = (ChangeSetOperation<EntityReference>) op;
      // Both the item and the single-role flag go into the data. OperationsInfo compares add and
      // remove data with equals, so a remove cancels an add only when both agree.
      return new EntityReferenceData(changeSetOp.getItem(), changeSetOp.isSingleRole());
    }

    @Override
    public Operation<Set<EntityReference>> createAdd(EntityReference role, EntityReferenceAccumulator.EntityReferenceData data) {
      return new AddToSetOperation<EntityReference>(data.ref, data.singleRole);
    }

    @Override
    public Operation<Set<EntityReference>> createRemove(EntityReference role, EntityReferenceAccumulator.EntityReferenceData data) {
      return new RemoveFromSetOperation<EntityReference>(data.ref, data.singleRole);
    }

    @Override
    public Operation<Set<EntityReference>> createChange(EntityReference role, Operation<EntityReference> innerOp) {
      // Unreachable as long as isChange returns false.
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Value object compared field by field. Equal instances let an add and a later remove of the
   * same reference cancel, and unequal ones keep both operations.
   */
  static class EntityReferenceData {
    private final EntityReference ref;
    private final boolean singleRole;

    private EntityReferenceData(EntityReference ref, boolean singleRole) {
      this.ref = ref;
      this.singleRole = singleRole;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      EntityReferenceData that = (EntityReferenceData) o;

      if (singleRole != that.singleRole) return false;
      return ref.equals(that.ref);
    }

    @Override
    public int hashCode() {
      int result = ref.hashCode();
      result = 31 * result + (singleRole ? 1 : 0);
      return result;
    }
  }
}
