/*
 * A callback that receives each new notebook computation status.
 */
package jetbrains.datalore.platform.services.computation.status;

public interface ComputationStatusNotifier {
    void setStatus(NotebookComputationStatus computationStatus);
}
