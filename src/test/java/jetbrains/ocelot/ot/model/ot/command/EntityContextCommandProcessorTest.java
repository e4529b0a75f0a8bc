/*
 * Checks that a command processor merges every edit made inside one execute call, nested calls
 * included, into a single operation reported to its listeners. It also checks that executeExternal
 * applies an operation while reporting it only as external and never as a local edit.
 */
package jetbrains.ocelot.ot.model.ot.command;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import jetbrains.ocelot.ot.model.entity.Entities;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityConceptId;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntityPropertyId;
import jetbrains.ocelot.ot.model.ot.Operation;

public class EntityContextCommandProcessorTest {
  private static final EntityPropertyId P = new EntityPropertyId("p");
  private static final EntityPropertyId Q = new EntityPropertyId("q");

  @Test
  public void batchOfEditsIsOneCommand() {
    EntityContext context = new EntityContext();
    Entity root = new Entity(new EntityConceptId("c"), new EntityId("r"));
    context.getRootEntities().add(root);
    // The replica is copied before any edits, so replaying the recorded operation on it should
    // reproduce them.
    EntityContext replica = Entities.copyPreservingIds(context);
    EntityContextCommandProcessor processor = new EntityContextCommandProcessor(context);
    List<Operation<EntityContext>> local = new ArrayList<>();
    List<Operation<EntityContext>> external = new ArrayList<>();
    processor.addListener(new OtCommandAdapter<EntityContext>() {
      @Override
      public void onOperationPerformed(Operation<EntityContext> op) {
        local.add(op);
      }

      @Override
      public void onExternalOperationPerformed(Operation<EntityContext> op) {
        external.add(op);
      }
    });

    processor.execute(() -> {
      root.set(P, "1");
      // This execute call is nested inside the outer one, so its edit joins the same command
      // instead of starting another.
      processor.execute(() -> root.set(Q, "2"));
      root.set(P, "3");
    });
    assertEquals(1, local.size());
    // One operation carries the whole command: p ends as 3 and q as 2.
    local.get(0).execute(replica);
    assertEquals(Entities.prettyPrint(context), Entities.prettyPrint(replica));

    // An operation from elsewhere is applied and told as external, never recorded as a local edit.
    processor.executeExternal(local.get(0).invert());
    // The root had no p before the command, so applying the inverse clears it again.
    assertNull(root.get(P));
    assertEquals(1, local.size());
    assertEquals(1, external.size());
  }
}
