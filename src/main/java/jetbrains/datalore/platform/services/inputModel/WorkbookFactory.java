/*
 * Creates a Workbook in a given wrapper context; BaseWorkbookFactory implements it.
 */
package jetbrains.datalore.platform.services.inputModel;

import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

public interface WorkbookFactory {
    Workbook createWorkbook(WrapperContext context);
}
