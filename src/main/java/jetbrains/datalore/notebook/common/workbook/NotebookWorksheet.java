/*
 * Newly built worksheets start out holding exactly one Python code block, while wrapped existing
 * nodes keep whatever blocks they already have. The factory is package-private and is shared with
 * NotebookWorkbook.
 */
package jetbrains.datalore.notebook.common.workbook;

import jetbrains.datalore.notebook.common.pythonModel.PyCodeBlock;
import jetbrains.datalore.platform.services.inputModel.Worksheet;
import jetbrains.datalore.platform.services.inputModel.WorksheetFactory;
import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeConceptId;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

/**
 * Worksheet of a notebook.
 */
public class NotebookWorksheet extends Worksheet {
    public static final NodeConceptId CONCEPT_ID = new NodeConceptId("migq3bO5YG1Dvyv6Hrk95Y", "NotebookWorksheet", true);

    /**
     * Makes worksheets that hold one empty code block, with "Sheet1" as their default name.
     */
    static final WorksheetFactory FACTORY = new WorksheetFactory() {
        @Override
        public String getDefaultWorksheetName() {
            return "Sheet1";
        }

        @Override
        public Worksheet createWorksheet(WrapperContext context) {
            // Each call makes its own new block, so two worksheets made here never share a block
            // object.
            return new NotebookWorksheet(context, new PyCodeBlock(context));
        }
    };

    /**
     * A new worksheet holding the given block.
     */
    public NotebookWorksheet(WrapperContext ctx, PyCodeBlock block) {
        super(ctx, CONCEPT_ID);
        // The block is added only after super has made the node, because the blocks list belongs
        // to that node.
        getBlocks().add(block);
    }

    public NotebookWorksheet(WrapperContext ctx, Node node) {
        super(ctx, node);
    }
}
