/*
 * Checks the merger on operations over one entity: property sets, reference-set edits, and builds
 * and destroys of children. One test compares the merged and raw runs by pretty print and checks
 * which parts survive. The other checks that a child taken from one role and built under another
 * ends up in the new role when the merged operation runs inside a context.
 */
package jetbrains.ocelot.ot.model.ot.merger.accumulator;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import jetbrains.ocelot.ot.model.RoleId;
import jetbrains.ocelot.ot.model.entity.Entities;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityChildId;
import jetbrains.ocelot.ot.model.entity.EntityConceptId;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntityPropertyId;
import jetbrains.ocelot.ot.model.entity.EntityReference;
import jetbrains.ocelot.ot.model.entity.EntityReferenceId;
import jetbrains.ocelot.ot.model.entity.ot.OperationBuilder;
import jetbrains.ocelot.ot.model.entity.ot.entity.SetPropertyOperation;
import jetbrains.ocelot.ot.model.entity.ot.entity.SetReferenceOperation;
import jetbrains.ocelot.ot.model.ot.CompositeOperation;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.merger.AccumulatorBasedMerger;
import jetbrains.ocelot.ot.model.ot.primitives.set.AddToSetOperation;
import jetbrains.ocelot.ot.model.ot.primitives.set.RemoveFromSetOperation;
import jetbrains.ocelot.ot.model.ot.primitives.value.SetValueOperation;

public class EntityAccumulatorsTest {
  private static final EntityConceptId C = new EntityConceptId("c");
  private static final EntityPropertyId P = new EntityPropertyId("p");
  private static final EntityPropertyId Q = new EntityPropertyId("q");
  private static final EntityChildId KIDS = new EntityChildId("kids", RoleId.MULTI);
  private static final EntityReferenceId REF = new EntityReferenceId("ref", RoleId.MULTI);

  @Test
  public void entityOperationsCompact() {
    EntityReference x = new EntityReference(new EntityId("x"));
    EntityReference y = new EntityReference(new EntityId("y"));
    Entity kid = new Entity(C, new EntityId("k"));
    kid.set(P, "v");
    Entity gone = new Entity(C, new EntityId("g"));
    // P goes null to 1 to 2, so the merge should keep one set with no step ending in 1. Reference
    // x is added then removed, Q is set then unset, and gone is built then destroyed, so all of
    // these should cancel. That leaves P, the build of kid and reference y, which are the three
    // operations asserted below.
    List<Operation<Entity>> ops = Arrays.asList(
        new SetPropertyOperation(P, new SetValueOperation<>(null, "1")),
        new SetReferenceOperation(REF, new AddToSetOperation<>(x, false)),
        new SetPropertyOperation(P, new SetValueOperation<>("1", "2")),
        OperationBuilder.buildOperation(gone, KIDS),
        new SetReferenceOperation(REF, new RemoveFromSetOperation<>(x, false)),
        new SetPropertyOperation(Q, new SetValueOperation<>(null, "q")),
        new SetPropertyOperation(Q, new SetValueOperation<>("q", null)),
        OperationBuilder.buildOperation(kid, KIDS),
        new SetReferenceOperation(REF, new AddToSetOperation<>(y, false)),
        OperationBuilder.destroyOperation(gone, KIDS));

    Operation<Entity> merged = new AccumulatorBasedMerger().merge(ops);
    // Both runs start from a fresh entity e, so the prints differ only if the merge changed the
    // effect.
    Entity expected = new CompositeOperation<>(ops).execute(new Entity(C, new EntityId("e")));
    assertEquals(Entities.prettyPrint(expected), Entities.prettyPrint(merged.execute(new Entity(C, new EntityId("e")))));
    String text = merged.toString();
    // The cast holds because more than one operation survives, and the merged result is then read
    // as a composite.
    assertEquals(3, ((CompositeOperation<Entity>) merged).getOperations().size());
    // The merged text is passed as the message, so a failure shows what was produced.
    assertFalse(text, text.contains("-> 1]") || text.contains("r = q") || text.contains("ref(x)"));
  }

  @Test
  public void childMovedToAnotherRole() {
    // the add under the second role used to come before the remove under the first: duplicate id in the context
    Entity kid = new Entity(C, new EntityId("k"));
    EntityChildId one = new EntityChildId("one", RoleId.SINGLE);
    // Kid is built under KIDS, destroyed there, then built under the single role one.
    List<Operation<Entity>> ops = Arrays.asList(OperationBuilder.buildOperation(kid, KIDS),
        OperationBuilder.destroyOperation(kid, KIDS), OperationBuilder.buildOperation(kid, one));
    EntityContext context = new EntityContext();
    context.getRootEntities().add(new Entity(C, new EntityId("e")));
    // The merged operation runs on a root of a context, not on a detached entity, so the context
    // sees kid's id while the operations run.
    new AccumulatorBasedMerger().merge(ops).execute(context.getRoot(new EntityId("e")));
    assertEquals(new EntityId("k"), context.getRoot(new EntityId("e")).get(one).iterator().next().getId());
  }
}
