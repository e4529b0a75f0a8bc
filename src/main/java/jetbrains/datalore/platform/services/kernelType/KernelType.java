package jetbrains.datalore.platform.services.kernelType;

/**
 * The kind of kernel a notebook file computes with.
 */
public enum KernelType {
  DATALORE
}
