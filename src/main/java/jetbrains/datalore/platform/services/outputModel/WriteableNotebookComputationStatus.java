package jetbrains.datalore.platform.services.outputModel;

/**
 * The computation status of a notebook, as the side that computes it sees it.
 */
public interface WriteableNotebookComputationStatus extends ReadableNotebookComputationStatus {
}
