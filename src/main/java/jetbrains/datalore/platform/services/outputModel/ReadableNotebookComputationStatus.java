package jetbrains.datalore.platform.services.outputModel;

/**
 * The computation status of a notebook, as its readers see it.
 */
public interface ReadableNotebookComputationStatus {
}
