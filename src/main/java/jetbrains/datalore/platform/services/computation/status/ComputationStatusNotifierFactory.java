/*
 * Creates a status notifier per input id; NOP hands back a notifier that ignores every status.
 */
package jetbrains.datalore.platform.services.computation.status;

public interface ComputationStatusNotifierFactory {

    /**
     * Shared instance, for callers that need a factory but do not report status anywhere.
     */
    ComputationStatusNotifierFactory NOP = new NopComputationStatusNotifierFactory();

    ComputationStatusNotifier create(String inputId);
}
