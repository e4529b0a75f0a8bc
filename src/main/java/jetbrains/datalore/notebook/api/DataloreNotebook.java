/*
 * Notebook made of ordered worksheets, added or removed by index, with registrable content-update
 * listeners.
 */
package jetbrains.datalore.notebook.api;

import jetbrains.ocelot.base.registration.Registration;

public interface DataloreNotebook {
  Registration addNotebookContentListener(NotebookContentListener contentListener);
  Iterable<DataloreWorksheet> getWorksheets();
  void addWorksheet(int index, String name);
  void removeWorksheet(int index);
}
