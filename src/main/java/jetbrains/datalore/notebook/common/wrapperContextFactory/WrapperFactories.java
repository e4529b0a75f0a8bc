/*
 * Holds one group of node and entity wrapper factories and registers them into a WrapperContext,
 * either a new one from create or a caller's own through addFactories. Groups come from Builder
 * for any number of factories, or from the static create for exactly one of each kind. A group
 * works as a context factory or registry on its own, and ExtendableWrapperContextFactory applies
 * many groups in turn.
 */
package jetbrains.datalore.notebook.common.wrapperContextFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jetbrains.ocelot.ot.model.wrapper.EntityWrapperFactory;
import jetbrains.ocelot.ot.model.wrapper.NodeWrapperFactory;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;
import jetbrains.ocelot.ot.model.wrapper.WrapperContextFactory;
import jetbrains.ocelot.ot.model.wrapper.WrapperContextFactoryRegistry;

public final class WrapperFactories implements WrapperContextFactory, WrapperContextFactoryRegistry {
    private final List<NodeWrapperFactory> myNodeWrapperFactories;
    private final List<EntityWrapperFactory> myEntityWrapperFactories;

    public static Builder builder() {
        return new Builder();
    }

    public static WrapperFactories create(
            NodeWrapperFactory nodeWrapperFactory,
            EntityWrapperFactory entityWrapperFactory
    ) {
        return new WrapperFactories(Collections.singletonList(nodeWrapperFactory), Collections.singletonList(entityWrapperFactory));
    }

    private WrapperFactories(
            List<NodeWrapperFactory> nodeWrapperFactories,
            List<EntityWrapperFactory> entityWrapperFactories
    ) {
        // Copies both lists, so a Builder that keeps adding after build does not change groups
        // already built.
        myNodeWrapperFactories = new ArrayList<>(nodeWrapperFactories);
        myEntityWrapperFactories = new ArrayList<>(entityWrapperFactories);
    }

    @Override
    public WrapperContext create() {
        WrapperContext context = new WrapperContext();
        addFactories(context);
        return context;
    }

    @Override
    public void addFactories(WrapperContext context) {
        // Node factories are registered before entity factories, each in list order; an empty list
        // registers nothing.
        myNodeWrapperFactories.forEach(context::addNodeWrapperFactory);
        myEntityWrapperFactories.forEach(context::addEntityWrapperFactory);
    }

    /**
     * Collects factories in insertion order; build may be called repeatedly, each time
     * snapshotting what was added so far.
     */
    public static final class Builder {
        private final List<NodeWrapperFactory> myNodeWrapperFactories = new ArrayList<>();
        private final List<EntityWrapperFactory> myEntityWrapperFactories = new ArrayList<>();

        private Builder() {}

        public Builder addNodeWrapperFactory(NodeWrapperFactory nodeWrapperFactory) {
            myNodeWrapperFactories.add(nodeWrapperFactory);
            return this;
        }

        public Builder addEntityWrapperFactory(EntityWrapperFactory entityWrapperFactory) {
            myEntityWrapperFactories.add(entityWrapperFactory);
            return this;
        }

        public WrapperFactories build() {
            return new WrapperFactories(myNodeWrapperFactories, myEntityWrapperFactories);
        }
    }

}
