/*
 * A factory that hands out one shared notifier whose setStatus does nothing, so callers can report
 * status unconditionally.
 */
package jetbrains.datalore.platform.services.computation.status;

final class NopComputationStatusNotifierFactory implements ComputationStatusNotifierFactory {
    @Override
    public ComputationStatusNotifier create(String inputId) {
        // The input id is ignored: every call returns the same stateless instance.
        return NopComputationStatusNotifier.INSTANCE;
    }

    private static class NopComputationStatusNotifier implements ComputationStatusNotifier {

        private static final ComputationStatusNotifier INSTANCE = new NopComputationStatusNotifier();

        @Override
        public void setStatus(NotebookComputationStatus computationStatus) {
            // nop
        }
    }
}
