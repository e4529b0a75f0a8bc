package jetbrains.datalore.platform.services.outputModel;

import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityConceptId;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntityModelBlobId;
import jetbrains.ocelot.ot.model.node.Model;
import jetbrains.ocelot.ot.model.wrapper.EntityWrapper;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

/**
 * Root of a file's outputs: the block list is the root node of the model kept in the OUTPUTS blob.
 */
public class DataloreContentOutput extends EntityWrapper<EntityWrapper<?>> {
    public static final EntityConceptId CONCEPT_ID = new EntityConceptId("QyhDr8dvlFzquD7LJSQDpE", "DataloreContentOutput");
    public static final EntityModelBlobId OUTPUTS = new EntityModelBlobId("cpa75AMzFge27gp8wkX5QP", "DataloreContentOutput.outputs");

    /**
     * A new output root under the given id with an empty block list, outside the model until it is
     * added as a root.
     */
    public DataloreContentOutput(WrapperContext ctx, EntityId id) {
        super(ctx, new Entity(CONCEPT_ID, id));
        // The blob is filled at once, so a new output root has a block list from the start.
        getEntity().set(OUTPUTS, new Model(new BlockListOutput(ctx).getNode()));
    }

    public DataloreContentOutput(WrapperContext ctx, Entity entity) {
        super(ctx, entity);
    }

    public BlockListOutput getBlockListOutput() {
        Model model = getEntity().get(OUTPUTS);
        // Null when the OUTPUTS blob holds no model. Otherwise the wrapper of its root node,
        // looked up again on each call.
        return model == null ? null : getContext().getWrapperFor(model.getRootNode());
    }
}
