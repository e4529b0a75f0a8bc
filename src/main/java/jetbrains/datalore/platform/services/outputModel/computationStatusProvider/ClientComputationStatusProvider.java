/*
 * Gives a ReadableNotebookComputationStatus for the notebook identified by a VfsEntityId, for use
 * on the client side.
 */
package jetbrains.datalore.platform.services.outputModel.computationStatusProvider;

import jetbrains.datalore.platform.services.outputModel.ReadableNotebookComputationStatus;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityId;

public interface ClientComputationStatusProvider {
    ReadableNotebookComputationStatus getReadable(VfsEntityId notebookId);
}
