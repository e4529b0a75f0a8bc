/*
 * Checks that the input context factory and the output factory registry, given a set of two
 * WrapperFactories groups, both yield contexts that wrap entities and nodes from either group. One
 * group pairs a type-mapped node factory for a private leaf concept with the platform file-system
 * entity factory. The other holds a single inline entity factory.
 */
package jetbrains.datalore.notebook.common.wrapperContextFactory;

import java.util.LinkedHashSet;
import java.util.List;

import jetbrains.datalore.platform.services.fileSystem.ot.model.Checkpoint;
import jetbrains.datalore.platform.services.fileSystem.ot.model.Checkpoints;
import jetbrains.datalore.platform.services.fileSystem.ot.model.PlatformFsEntityWrapperFactory;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityConceptId;
import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeConceptId;
import jetbrains.ocelot.ot.model.wrapper.NodeWrapper;
import jetbrains.ocelot.ot.model.wrapper.TypeMappingNodeFactory;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class WrapperContextFactoryModuleTest {
  private static final NodeConceptId LEAF = new NodeConceptId("leaf", false);
  private static final EntityConceptId OTHER = new EntityConceptId("other");

  @Test
  public void inputAndOutputContextsGetTheFactoriesOfEveryGroup() {
    WrapperFactories fs = WrapperFactories.create(
        new TypeMappingNodeFactory(new TypeMappingNodeFactory.Type<>(LEAF, Leaf::new)), new PlatformFsEntityWrapperFactory());
    WrapperFactories other = WrapperFactories.builder()
        .addEntityWrapperFactory((ctx, e) -> OTHER.equals(e.getConceptId()) ? new Checkpoints(ctx, e) : null).build();
    // LinkedHashSet keeps the two groups in a fixed order.
    LinkedHashSet<WrapperFactories> groups = new LinkedHashSet<>(List.of(fs, other));

    WrapperContext input = WrapperContextFactoryModule_ProvideInputContextFactoryFactory.provideInputContextFactory(groups).create();
    // The output context starts empty and the registry adds the factories to it, while on the
    // input side the factory creates the context itself.
    WrapperContext output = new WrapperContext();
    WrapperContextFactoryModule_ProvideOutputContextFactoryRegistryFactory.provideOutputContextFactoryRegistry(groups).addFactories(output);
    // Both contexts must give the same answers for all three cases.
    for (WrapperContext ctx : List.of(input, output)) {
      // The Checkpoint concept is covered only by PlatformFsEntityWrapperFactory in the first
      // group.
      assertTrue(ctx.getWrapperFor(new Entity(Checkpoint.CONCEPT_ID)) instanceof Checkpoint);
      assertTrue(ctx.getWrapperFor(new Entity(OTHER)) instanceof Checkpoints);
      assertTrue(ctx.getWrapperFor(new Node(LEAF, null)) instanceof Leaf);
    }
  }

  private static class Leaf extends NodeWrapper<Leaf> {
    Leaf(WrapperContext ctx, Node node) {
      super(ctx, node);
    }
  }
}
