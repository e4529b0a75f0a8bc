/*
 * Lists the stages and failures of a notebook computation, each with a display message, and maps a
 * message back to its status.
 */
package jetbrains.datalore.platform.services.computation.status;

public enum NotebookComputationStatus implements Status{
    NONE(""),
    STARTING("Starting"),
    INPUT_LOADED("Input loaded"),
    COMPUTATION_CREATED("Computation created"),
    SETTING_CONDA_ENVIRONMENT("Setting up Conda environment"),
    STARTING_PYTHON_APP("Starting Python app"),
    RUNNING_ON_AGENT("Starting kernel"),
    KERNEL_FAILED("Kernel failed"),
    CONNECTION_LOST("Connection to agent lost"),
    CREATION_FAILED("Can't start computation"),
    AMOUNT_LIMIT_EXCEEDED("Reached limit of running notebooks"),
    CONSUMPTION_LIMIT_EXCEEDED("Limit of instance time reached"),
    NO_EXTERNAL_MANAGER("External agents manager is not available"),
    STOPPED_EXPLICITLY("Stopped explicitly"),
    ;

    private final String myMessage;

    NotebookComputationStatus(String message) {
        myMessage = message;
    }

    @Override
    public String getMessage() {
        return myMessage;
    }

    /**
     * Reverse lookup by exact, case-sensitive message match over all constants. Null, empty or
     * unknown messages all give NONE, so a message that is not recognised reads as no status
     * rather than as an error.
     */
    public static NotebookComputationStatus fromMessage(String message) {
        if (message == null || message.isEmpty()) {
            return NONE;
        }
        for (NotebookComputationStatus value : NotebookComputationStatus.values()) {
            if (message.equals(value.getMessage())) {
                return value;
            }
        }
        return NONE;
    }
}
