package jetbrains.datalore.platform.services.outputModel;

import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeConceptId;
import jetbrains.ocelot.ot.model.wrapper.NodeWrapper;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

/**
 * One representation of a value shown by a block: an item of its display data or repr lists.
 */
public class OutputRepr extends NodeWrapper<PythonBlockOutput> {
    public static final NodeConceptId CONCEPT_ID = new NodeConceptId("nipZnYm81dnjvoa54gkOxo", "OutputRepr", true);

    public OutputRepr(WrapperContext ctx, Node node) {
        // Only existing nodes are wrapped; no constructor here creates a new representation node.
        super(ctx, node);
    }
}
