/*
 * Builds a workbook in a fixed order: the subclass makes an empty workbook, then one worksheet is
 * created from the subclass's worksheet factory, named with that factory's default name and
 * appended. createWorkbook is final, so subclasses can only change the two steps.
 */
package jetbrains.datalore.platform.services.inputModel;

import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

public abstract class BaseWorkbookFactory implements WorkbookFactory {
    protected BaseWorkbookFactory() {
    }

    protected abstract Workbook createEmptyWorkbook(WrapperContext context);

    protected abstract WorksheetFactory createWorksheetFactory();

    private Worksheet createWorksheet(WrapperContext context) {
        // A new worksheet factory is requested on every call, and the same instance supplies both
        // the worksheet and its name.
        WorksheetFactory worksheetFactory = createWorksheetFactory();
        Worksheet worksheet = worksheetFactory.createWorksheet(context);
        String worksheetName = worksheetFactory.getDefaultWorksheetName();
        worksheet.name().set(worksheetName);
        return worksheet;
    }

    @Override
    public final Workbook createWorkbook(WrapperContext context) {
        Workbook workbook = createEmptyWorkbook(context);
        Worksheet worksheet = createWorksheet(context);
        // The worksheet is appended only after its name has been set, so it is added already
        // named.
        workbook.worksheets().add(worksheet);
        return workbook;
    }
}
