/*
 * File entry in the virtual file system that adds a kernel type, an instance type id and a
 * run-in-background flag to the common entity fields. The added fields are stored as given, with
 * no null checks.
 */
package jetbrains.datalore.platform.services.vfs.shared.model.api;

import jetbrains.datalore.platform.services.instanceType.InstanceTypeId;
import jetbrains.datalore.platform.services.kernelType.KernelType;

public class VfsFile extends VfsEntity {

  private final KernelType myKernelType;
  private final InstanceTypeId myInstanceTypeId;
  private final boolean myRunInBackground;


  public VfsFile(VfsEntityId id, VfsEntityId parentId, VfsWorkspaceId workspaceId,
                 String name, long modificationTime, KernelType kernelType, InstanceTypeId instanceTypeId,
                 boolean runInBackground) {
    // The superclass enforces non-null id, workspace id and name before the file-specific fields
    // are set.
    super(id, parentId, workspaceId, name, modificationTime);

    myKernelType = kernelType;
    myInstanceTypeId = instanceTypeId;
    myRunInBackground = runInBackground;
  }

  public KernelType getKernelType() { return myKernelType; }

  public InstanceTypeId getInstanceTypeId() {
    return myInstanceTypeId;
  }

  public boolean isRunInBackground() {
    return myRunInBackground;
  }
}
