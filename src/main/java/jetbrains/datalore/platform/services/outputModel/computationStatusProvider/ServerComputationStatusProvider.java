/*
 * Returns a WriteableNotebookComputationStatus for a notebook id. Providers are also Disposable,
 * so whoever holds one can dispose of it when finished.
 */
package jetbrains.datalore.platform.services.outputModel.computationStatusProvider;

import jetbrains.datalore.platform.services.outputModel.WriteableNotebookComputationStatus;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityId;
import jetbrains.ocelot.base.registration.Disposable;

public interface ServerComputationStatusProvider extends Disposable {
    WriteableNotebookComputationStatus getWriteable(VfsEntityId notebookId);
}
