/*
 * Node wrapper for a report whose parent is a workbook. It can only wrap an existing node, because
 * it has no constructor that creates one.
 */
package jetbrains.datalore.platform.services.inputModel.report;

import jetbrains.datalore.platform.services.inputModel.Workbook;
import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeConceptId;
import jetbrains.ocelot.ot.model.wrapper.NodeWrapper;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

/**
 * A report kept in a workbook's reports list.
 */
public class Report extends NodeWrapper<Workbook> {
    public static final NodeConceptId CONCEPT_ID = new NodeConceptId("r06GTMvet6fdH646U9TpaS", "Report", true);

    public Report(WrapperContext ctx, Node node) {
        super(ctx, node);
    }
}
