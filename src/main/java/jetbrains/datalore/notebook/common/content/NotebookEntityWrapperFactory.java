/*
 * Turns model entities into notebook wrappers: only entities of the notebook content concept are
 * wrapped, and any other entity gets null.
 */
package jetbrains.datalore.notebook.common.content;

import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.wrapper.EntityWrapper;
import jetbrains.ocelot.ot.model.wrapper.EntityWrapperFactory;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

/**
 * Wraps the root entities of notebooks.
 */
public final class NotebookEntityWrapperFactory implements EntityWrapperFactory {
    @Override
    public EntityWrapper<?> createWrapperFor(WrapperContext ctx, Entity entity) {
        // A new wrapper is made on each call; nothing is cached here.
        return NotebookContent.CONCEPT_ID.equals(entity.getConceptId()) ? new NotebookContent(ctx, entity) : null;
    }
}
