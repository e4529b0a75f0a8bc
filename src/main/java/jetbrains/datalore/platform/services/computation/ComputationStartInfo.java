package jetbrains.datalore.platform.services.computation;

import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityId;

/**
 * What a computation is started for: the notebook file.
 */
public class ComputationStartInfo {
  private final VfsEntityId myFileId;

  public ComputationStartInfo(VfsEntityId fileId) {
    // The id is kept as given; null is not rejected.
    myFileId = fileId;
  }

  public VfsEntityId getFileId() {
    return myFileId;
  }
}
