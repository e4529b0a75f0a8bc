/*
 * Checks how a Content wrapper stores checkpoints in its entity tree and reads them back. A
 * checkpoint added through the wrapper shows up as a child entity whose fields are strings. A
 * checkpoint entity added straight into the tree shows up among the wrapper's points, with its
 * version read as an integer.
 */
package jetbrains.datalore.platform.services.fileSystem.ot.model;

import java.util.ArrayList;
import java.util.List;

import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityConceptId;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ContentTest {
  private static final EntityConceptId DOC = new EntityConceptId("doc", "Doc");

  @Test
  public void checkpointsAreStoredUnderTheContentAndReadBackFromTheModel() {
    WrapperContext ctx = new WrapperContext();
    ctx.addEntityWrapperFactory(new PlatformFsEntityWrapperFactory());
    // Entities of the DOC concept get an anonymous Content subclass; any other concept gets null
    // from this factory.
    ctx.addEntityWrapperFactory((c, e) -> DOC.equals(e.getConceptId()) ? new Content(c, e) {} : null);
    Entity docEntity = new Entity(DOC);
    ctx.getEntityContext().getRootEntities().add(docEntity);
    Content doc = ctx.getWrapperFor(docEntity);

    doc.checkpoints().set(new Checkpoints(ctx));
    doc.checkpoints().get().add(3, "u1", "first");
    Entity pointsEntity = docEntity.get(Content.CHECKPOINTS).iterator().next();
    Entity point = pointsEntity.get(Checkpoints.CHECKPOINTS).iterator().next();
    assertEquals("3", point.get(Checkpoint.VERSION));
    assertEquals("first", point.get(Checkpoint.MESSAGE));
    // The timestamp is stored as a string of exactly ten digits.
    assertTrue(point.get(Checkpoint.TIMESTAMP).matches("\\d{10}"));

    Entity external = new Entity(Checkpoint.CONCEPT_ID);
    external.set(Checkpoint.VERSION, "4");
    pointsEntity.get(Checkpoints.CHECKPOINTS).add(external);
    List<Integer> versions = new ArrayList<>();
    doc.checkpoints().get().points().forEach(p -> versions.add(p.version().get()));
    // The order of points is not part of the check, so the versions are sorted before comparing,
    // giving 3 and 4.
    versions.sort(null);
    assertEquals(List.of(3, 4), versions);
  }
}
