/*
 * Callback receiving the notebook whose content has just been updated.
 */
package jetbrains.datalore.notebook.api;

public interface NotebookContentListener {
  void onUpdated(DataloreNotebook notebook);
}
