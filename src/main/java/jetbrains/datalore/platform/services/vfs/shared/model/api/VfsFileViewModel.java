/*
 * Adds a sharing flag and file accessors to the entity view model. Kernel type, instance type and
 * background flag are read from the wrapped VfsFile.
 */
package jetbrains.datalore.platform.services.vfs.shared.model.api;

import jetbrains.datalore.platform.services.instanceType.InstanceTypeId;
import jetbrains.datalore.platform.services.kernelType.KernelType;

public class VfsFileViewModel extends VfsEntityViewModel {
  private final boolean myCanBeShared;

  public VfsFileViewModel(VfsFile vfsEntity, AccessLevel accessLevel, boolean isFavorite, boolean canBeShared) {
    super(vfsEntity, accessLevel, isFavorite);
    myCanBeShared = canBeShared;
  }

  @Override
  public boolean canBeShared() {
    // Replaces the base class's constant false with the value passed at construction.
    return myCanBeShared;
  }

  public KernelType getKernelType() {
    return getVfsFile().getKernelType();
  }

  public InstanceTypeId getInstanceTypeId() {
    return getVfsFile().getInstanceTypeId();
  }

  public boolean isRunInBackground() {
    return getVfsFile().isRunInBackground();
  }

  public VfsFile getVfsFile() {
    // The cast holds because the constructor accepts only a VfsFile.
    return (VfsFile)getVfsEntity();
  }
}
