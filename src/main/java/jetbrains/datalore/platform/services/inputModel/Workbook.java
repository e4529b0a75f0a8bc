/*
 * Root AST element of a document: it has no parent or siblings, and its AST children are its
 * worksheets in list order. Worksheets and reports are kept in two movable ordered lists, each
 * with its own index property, and a boolean property holds the computation-on-demand setting.
 * Subclasses supply the worksheet factory.
 */
package jetbrains.datalore.platform.services.inputModel;

import java.util.ArrayList;
import java.util.List;

import jetbrains.datalore.platform.services.ast.AstElement;
import jetbrains.datalore.platform.services.inputModel.block.Block;
import jetbrains.datalore.platform.services.inputModel.report.Report;
import jetbrains.ocelot.base.observable.property.Property;
import jetbrains.ocelot.ot.commons.collections.ObservableListWithMove;
import jetbrains.ocelot.ot.model.RoleId;
import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeChildId;
import jetbrains.ocelot.ot.model.node.NodeConceptId;
import jetbrains.ocelot.ot.model.node.NodeId;
import jetbrains.ocelot.ot.model.node.NodePropertyId;
import jetbrains.ocelot.ot.model.wrapper.NodeWrapper;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

public abstract class Workbook extends NodeWrapper<NodeWrapper<?>> implements AstElement {
    public static final NodeChildId WORKSHEETS = new NodeChildId("GjKZWoibaNX.FUI0MilbLXX", "Workbook.worksheets", RoleId.MULTI);
    public static final NodeChildId REPORTS = new NodeChildId("o4SvSJGRR5NhAnmXTt45Tg", "Workbook.reports", RoleId.MULTI);

    private static final NodePropertyId WORKSHEET_INDEX = new NodePropertyId("DRv9d3Bu7kc.wiJk8vw4Vm", "Workbook.worksheetIndex");
    private static final NodePropertyId REPORTS_INDEX = new NodePropertyId("3MG6SB2nsyhnmA5RyvAv0q", "Workbook.reportIndex");
    /**
     * Unlike the other ids here, this one is built from a single argument.
     */
    private static final NodePropertyId COMPUTATION_ON_DEMAND = new NodePropertyId("aEEqI4uCNU1X856LPKEJpM");

    /**
     * Each list is paired with its own index property id, so the worksheet order and the report
     * order are stored separately.
     */
    private final ObservableListWithMove<Worksheet> myWorksheets = getChildrenWithMove(WORKSHEETS, WORKSHEET_INDEX);
    /**
     * Reports are not part of children(), firstChild() or lastChild(), so walking the AST from the
     * workbook never reaches them.
     */
    private final ObservableListWithMove<Report> myReports = getChildrenWithMove(REPORTS, REPORTS_INDEX);
    private final Property<Boolean> myComputationOnDemand = getBoolProperty(COMPUTATION_ON_DEMAND);

    protected Workbook(WrapperContext ctx, NodeConceptId conceptId) {
        super(ctx, conceptId);
    }

    protected Workbook(WrapperContext ctx, Node node) {
        super(ctx, node);
    }

    public ObservableListWithMove<Worksheet> worksheets() {
        return myWorksheets;
    }

    @Override
    public AstElement nextSibling() {
        // Workbook has no siblings
        return null;
    }

    @Override
    public AstElement prevSibling() {
        // Workbook has no siblings
        return null;
    }

    @Override
    public AstElement firstChild() {
        // Returns null for a workbook with no worksheets instead of throwing.
        return myWorksheets.isEmpty() ? null : myWorksheets.get(0);
    }

    @Override
    public AstElement lastChild() {
        // For worksheets [A, B, C] the size is 3, so index 2 gives C.
        return myWorksheets.isEmpty() ? null : myWorksheets.get(myWorksheets.size() - 1);
    }

    @Override
    public String getCodeText() {
        // Not implemented
        throw new UnsupportedOperationException();
    }

    /**
     * Both text methods throw here, while Worksheet returns null for the same calls, so code
     * walking the tree must not call them on the workbook.
     */
    @Override
    public String getDebugText() {
        // Not implemented
        throw new UnsupportedOperationException();
    }

    @Override
    public List<AstElement> children() {
        // Copies into a new list, so a caller that changes the result does not touch myWorksheets.
        List<AstElement> children = new ArrayList<>();
        for (Worksheet worksheet : myWorksheets) {
            children.add(worksheet);
        }
        return children;
    }

    @Override
    public AstElement getParent() {
        // Workbook is top level element - it has no parent
        return null;
    }

    public Property<Boolean> computationOnDemand() {
        return myComputationOnDemand;
    }

    public final Block getBlockBySourceId(NodeId sourceId) {
        // Looks the node up by id in the model and wraps it; a wrapper that is not a Block makes
        // the cast throw ClassCastException.
        return (Block) getContext().getWrapperFor(getModel().get(sourceId));
    }

    public abstract WorksheetFactory createWorksheetFactory();
}
