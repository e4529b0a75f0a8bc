/*
 * Picks a wrapper class for an entity by comparing its concept id with Checkpoints.CONCEPT_ID and
 * then Checkpoint.CONCEPT_ID.
 */
package jetbrains.datalore.platform.services.fileSystem.ot.model;

import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.wrapper.EntityWrapper;
import jetbrains.ocelot.ot.model.wrapper.EntityWrapperFactory;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

public final class PlatformFsEntityWrapperFactory implements EntityWrapperFactory {

    @Override
    public EntityWrapper<?> createWrapperFor(WrapperContext ctx, Entity e) {
        if (Checkpoints.CONCEPT_ID.equals(e.getConceptId())) {
            return new Checkpoints(ctx, e);
        }
        if (Checkpoint.CONCEPT_ID.equals(e.getConceptId())) {
            return new Checkpoint(ctx, e);
        }
        // Any other concept id gets null here.
        return null;
    }
}
