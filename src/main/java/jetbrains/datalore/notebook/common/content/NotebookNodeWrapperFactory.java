package jetbrains.datalore.notebook.common.content;

import jetbrains.datalore.platform.services.inputModel.report.Report;
import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.wrapper.NodeWrapper;
import jetbrains.ocelot.ot.model.wrapper.NodeWrapperFactory;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

/**
 * Wraps the nodes of a notebook's content that are not blocks, worksheets or workbooks: its reports.
 */
public final class NotebookNodeWrapperFactory implements NodeWrapperFactory {
    @Override
    public NodeWrapper<?> createWrapperFor(WrapperContext ctx, Node node) {
        // Only nodes of the Report concept get a wrapper; any other node gives null.
        return Report.CONCEPT_ID.equals(node.getConceptId()) ? new Report(ctx, node) : null;
    }
}
