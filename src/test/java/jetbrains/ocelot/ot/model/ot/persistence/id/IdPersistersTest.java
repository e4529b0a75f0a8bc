/*
 * Checks two id persisters. A compressing persister wrapped around a default one writes ids in
 * long form until a bulk-update compressor is attached and an update is open. During the update it
 * hands out shortcuts, and a committed update passes the new mappings to a listener as one batch,
 * which a server-side compressor can load to read the shortcuts back. The role persister writes
 * the single-role flag as a star prefix and rejects ids where that prefix would be ambiguous.
 */
package jetbrains.ocelot.ot.model.ot.persistence.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.ocelot.base.id.BaseId;
import jetbrains.ocelot.ot.model.RoleId;
import jetbrains.ocelot.ot.model.RoleIdFlag;
import org.junit.Test;

public class IdPersistersTest {
  /**
   * These are the smallest concrete id types that the persisters can create.
   */
  private static final class TestId extends BaseId {
    TestId(String id) {
      super(id);
    }
  }

  private static final class TestRole extends RoleId {
    TestRole(String id, Set<RoleIdFlag> flags) {
      super(id, flags);
    }
  }

  @Test
  public void compressingPersisterPacksOnlyDuringBulkUpdate() {
    CompressingIdPersister<TestId> persister = new CompressingIdPersister<>(new DefaultIdPersister<TestId>() {
      @Override
      protected TestId createId(String value) {
        return new TestId(value);
      }
    });
    TestId a = new TestId("long-a");
    TestId b = new TestId("long-b");
    TestId c = new TestId("long-c");
    // With no compressor, the id is written unchanged.
    assertEquals("long-a", persister.serialize(a));

    List<Map<String, String>> batches = new ArrayList<>();
    BulkUpdateIdCompressor compressor = new BulkUpdateIdCompressor(batches::add);
    persister.setIdCompressor(compressor);
    // A compressor is attached but no update is open, so the long form is still used.
    assertEquals("long-a", persister.serialize(a));

    compressor.startUpdate();
    // Shortcuts are numbered in the order ids are first seen, so a gets 0, b gets 1, and a
    // repeated a reuses 0.
    assertEquals("0", persister.serialize(a));
    assertEquals("1", persister.serialize(b));
    assertEquals("0", persister.serialize(a));
    // Committing hands the whole update to batches::add as one map.
    compressor.finishUpdate(true);
    Map<String, String> expected = new HashMap<>();
    expected.put("long-a", "0");
    expected.put("long-b", "1");
    assertEquals(List.of(expected), batches);
    // the other side learns the batch and reads the shortcuts back
    IdCompressor server = new DefaultServerIdCompressorSupplier().get();
    server.updateWith(batches.get(0));
    assertEquals("long-b", server.unpack("1"));
    assertEquals("long-c", server.pack("long-c"));
    // After the commit, b's shortcut is still used outside an update and reads back to b.
    assertEquals("1", persister.serialize(b));
    assertEquals(b, persister.deserialize("1"));
    // A long form that is not in the table also deserializes.
    assertEquals(c, persister.deserialize("long-c"));

    compressor.startUpdate();
    // C gets the next number, 2, but the update is dropped, so c goes back to long form and no
    // batch is added.
    assertEquals("2", persister.serialize(c));
    compressor.finishUpdate(false);
    assertEquals("long-c", persister.serialize(c));
    assertEquals(1, batches.size());

    // A null input must fail with IllegalArgumentException.
    try {
      persister.deserialize(null);
      fail();
    } catch (IllegalArgumentException expectedError) {
    }
  }

  @Test
  public void roleIdFlagsTravelAsPrefix() {
    RoleIdPersister<TestRole> persister = new RoleIdPersister<TestRole>() {
      @Override
      protected TestRole createId(String value, Set<RoleIdFlag> flags) {
        return new TestRole(value, flags);
      }
    };
    // A SINGLE role gets a leading star and a MULTI role gets none.
    assertEquals("*r", persister.serialize(new TestRole("r", RoleId.SINGLE)));
    assertEquals("r", persister.serialize(new TestRole("r", RoleId.MULTI)));
    TestRole single = persister.deserialize("*r");
    assertEquals("r", single.getId());
    assertTrue(single.isSingleRole());
    assertTrue(persister.deserialize("r").flags().isEmpty());

    // A star inside an id on write, and a doubled star on read, must both fail.
    for (Runnable bad : new Runnable[] {
        () -> persister.serialize(new TestRole("a*b", RoleId.MULTI)),
        () -> persister.deserialize("**r")}) {
      try {
        bad.run();
        fail();
      } catch (IllegalArgumentException expected) {
      }
    }
  }
}
