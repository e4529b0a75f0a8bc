/*
 * Root node of a file's output model, with one child role that holds many BlockOutput children.
 * The list returned by getOutputs is bound to that role, so adding or removing items edits the
 * node's children.
 */
package jetbrains.datalore.platform.services.outputModel;

import jetbrains.datalore.platform.services.blockOutputModel.BlockOutput;
import jetbrains.ocelot.base.observable.collections.list.ObservableList;
import jetbrains.ocelot.ot.model.RoleId;
import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeChildId;
import jetbrains.ocelot.ot.model.node.NodeConceptId;
import jetbrains.ocelot.ot.model.wrapper.NodeWrapper;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

/**
 * The outputs of the blocks of a file, each tied to its block by the block's node id.
 */
public class BlockListOutput extends NodeWrapper<NodeWrapper<?>> {
    public static final NodeConceptId CONCEPT_ID = new NodeConceptId("CLEi4CiYJkJbUax0YgHwKu", "BlockListOutput", true);
    public static final NodeChildId OUTPUTS = new NodeChildId("dtKxNaHeAvUQTCJbcdzWUO", "BlockListOutput.outputs", RoleId.MULTI);

    /**
     * Bound once at construction; every call to getOutputs returns this same list.
     */
    private final ObservableList<BlockOutput> myOutputs = getChildren(OUTPUTS, BlockOutput.class);

    /**
     * Makes a new node of this concept, as DataloreContentOutput does for a fresh output root.
     */
    public BlockListOutput(WrapperContext ctx) {
        super(ctx, CONCEPT_ID);
    }

    public BlockListOutput(WrapperContext ctx, Node node) {
        super(ctx, node);
    }

    public ObservableList<BlockOutput> getOutputs() {
        return myOutputs;
    }
}
