/*
 * Supplies a new Worksheet and a default name for it; BaseWorkbookFactory uses both, setting the
 * name after creating the worksheet.
 */
package jetbrains.datalore.platform.services.inputModel;

import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

public interface WorksheetFactory {
    String getDefaultWorksheetName();
    Worksheet createWorksheet(WrapperContext context);
}
