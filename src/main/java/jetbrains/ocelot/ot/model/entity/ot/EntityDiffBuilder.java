/*
 * Walks the two trees side by side and sends each change into one of two lists: one for removals
 * and in-place changes, one for additions. Changes inside a kept child are split the same way and
 * wrapped in child-set operations, so additions from every depth run only after all removals.
 * Model blobs are compared by their pretty-printed text and carried as copies.
 */
package jetbrains.ocelot.ot.model.entity.ot;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityChildId;
import jetbrains.ocelot.ot.model.entity.EntityModelBlobId;
import jetbrains.ocelot.ot.model.entity.EntityPropertyId;
import jetbrains.ocelot.ot.model.entity.EntityReference;
import jetbrains.ocelot.ot.model.entity.EntityReferenceId;
import jetbrains.ocelot.ot.model.entity.ot.childSet.ChangeChildOperation;
import jetbrains.ocelot.ot.model.entity.ot.entity.ChildSetOperation;
import jetbrains.ocelot.ot.model.entity.ot.entity.SetPropertyOperation;
import jetbrains.ocelot.ot.model.entity.ot.entity.SetReferenceOperation;
import jetbrains.ocelot.ot.model.entity.ot.modelBlob.ChangeModelBlobOperation;
import jetbrains.ocelot.ot.model.node.Model;
import jetbrains.ocelot.ot.model.node.Nodes;
import jetbrains.ocelot.ot.model.node.ot.SetModelOperation;
import jetbrains.ocelot.ot.model.ot.CompositeOperation;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.primitives.set.AddToSetOperation;
import jetbrains.ocelot.ot.model.ot.primitives.set.RemoveFromSetOperation;
import jetbrains.ocelot.ot.model.ot.primitives.value.SetValueOperation;

/**
 * Builds the operation that turns one version of an entity into another. Children are matched by
 * id; a child of another concept or role is removed and added anew. All removals come before all
 * additions, so a child can change role.
 */
public class EntityDiffBuilder {
  private final Entity myFrom;
  private final Entity myTo;

  public EntityDiffBuilder(Entity from, Entity to) {
    myFrom = from;
    myTo = to;
  }

  public Operation<Entity> buildEntityDiff() {
    List<Operation<Entity>> ops = new ArrayList<>();
    List<Operation<Entity>> additions = new ArrayList<>();
    diff(myFrom, myTo, ops, additions);
    // Appends the additions after everything else, whatever depth they came from.
    ops.addAll(additions);
    return CompositeOperation.compose(ops);
  }

  private static void diff(Entity from, Entity to, List<Operation<Entity>> ops, List<Operation<Entity>> additions) {
    for (EntityPropertyId id : union(from.getPropertyIds(), to.getPropertyIds())) {
      // Null means absent, so this also covers a property being added or removed.
      if (!Objects.equals(from.get(id), to.get(id))) {
        ops.add(new SetPropertyOperation(id, new SetValueOperation<>(from.get(id), to.get(id))));
      }
    }
    for (EntityReferenceId id : union(from.getReferenceIds(), to.getReferenceIds())) {
      // get creates empty reference sets on both entities for a role that one side lacks;
      // getReferenceIds keeps those hidden.
      for (EntityReference ref : from.get(id)) {
        if (!to.get(id).contains(ref)) ops.add(new SetReferenceOperation(id, new RemoveFromSetOperation<>(ref, id.isSingleRole())));
      }
      for (EntityReference ref : to.get(id)) {
        // Gathered separately so that, in a single role, the old target is removed before the new
        // one is added.
        if (!from.get(id).contains(ref)) additions.add(new SetReferenceOperation(id, new AddToSetOperation<>(ref, id.isSingleRole())));
      }
    }
    for (EntityModelBlobId id : union(from.getModelBlobIds(), to.getModelBlobIds())) {
      Model old = from.get(id);
      Model model = to.get(id);
      // A missing side always yields an operation; when both sides are present they are compared
      // as printed text with an empty indent.
      if (old == null || model == null || !Nodes.prettyPrint(old, "").equals(Nodes.prettyPrint(model, ""))) {
        // Copies, so the operation does not share the live models of either entity.
        ops.add(new ChangeModelBlobOperation(id, new SetModelOperation(old == null ? null : old.copy(), model == null ? null : model.copy())));
      }
    }
    for (EntityChildId role : union(from.getChildIds(), to.getChildIds())) {
      for (Entity child : from.get(role)) {
        Entity target = to.get(role).get(child.getId());
        // A missing target or a changed concept destroys the old child, and the second loop builds
        // the new one as an addition. Example: a child moving from role A to role B has no target
        // under A, so it is destroyed there, and no source under B, so it is built there after all
        // removals.
        if (target == null || !target.getConceptId().equals(child.getConceptId())) {
          ops.add(OperationBuilder.destroyOperation(child, role));
          continue;
        }
        List<Operation<Entity>> childOps = new ArrayList<>();
        List<Operation<Entity>> childAdditions = new ArrayList<>();
        diff(child, target, childOps, childAdditions);
        // The child's removals and its additions are wrapped apart, so additions at this depth
        // also wait for the end.
        wrap(role, child, childOps, ops);
        wrap(role, child, childAdditions, additions);
      }
      for (Entity child : to.get(role)) {
        Entity source = from.get(role).get(child.getId());
        if (source == null || !source.getConceptId().equals(child.getConceptId())) {
          additions.add(OperationBuilder.buildOperation(child, role));
        }
      }
    }
  }

  private static void wrap(EntityChildId role, Entity child, List<Operation<Entity>> childOps, List<Operation<Entity>> result) {
    // Skips kept children that have no changes.
    if (!childOps.isEmpty()) {
      result.add(new ChildSetOperation(role, new ChangeChildOperation(child.getId(), CompositeOperation.compose(childOps))));
    }
  }

  private static <T> Set<T> union(Set<T> a, Set<T> b) {
    // The result lists a's ids in their order, followed by the ids found only in b.
    Set<T> result = new LinkedHashSet<>(a);
    result.addAll(b);
    return result;
  }
}
