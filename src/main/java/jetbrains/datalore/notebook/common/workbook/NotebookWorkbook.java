/*
 * Ties the generic workbook and its factory to notebook worksheets. The static FACTORY, used when
 * a new workbook is built, and each instance's createWorksheetFactory both return the same
 * worksheet factory. Worksheets made at creation and worksheets added later are therefore built
 * alike, each with one empty Python code block.
 */
package jetbrains.datalore.notebook.common.workbook;

import jetbrains.datalore.platform.services.inputModel.BaseWorkbookFactory;
import jetbrains.datalore.platform.services.inputModel.Workbook;
import jetbrains.datalore.platform.services.inputModel.WorkbookFactory;
import jetbrains.datalore.platform.services.inputModel.WorksheetFactory;
import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeConceptId;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

/**
 * Workbook of a notebook: its worksheets are notebook worksheets.
 */
public class NotebookWorkbook extends Workbook {
    public static final NodeConceptId CONCEPT_ID = new NodeConceptId("ThyzeWY2HMt1ZJ7lx4acck", "NotebookWorkbook", true);

    /**
     * Makes a workbook of one worksheet named "Sheet1" with one empty code block.
     */
    public static final WorkbookFactory FACTORY = new BaseWorkbookFactory() {
        @Override
        protected Workbook createEmptyWorkbook(WrapperContext context) {
            return new NotebookWorkbook(context);
        }

        @Override
        protected WorksheetFactory createWorksheetFactory() {
            return NotebookWorksheet.FACTORY;
        }
    };

    /**
     * Builds a new node of this concept, which createEmptyWorkbook above relies on.
     */
    public NotebookWorkbook(WrapperContext ctx) {
        super(ctx, CONCEPT_ID);
    }

    /**
     * Wraps an existing workbook node.
     */
    public NotebookWorkbook(WrapperContext ctx, Node node) {
        super(ctx, node);
    }

    @Override
    public WorksheetFactory createWorksheetFactory() {
        return NotebookWorksheet.FACTORY;
    }
}
