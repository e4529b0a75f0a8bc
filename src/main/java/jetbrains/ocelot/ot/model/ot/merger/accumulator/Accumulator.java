package jetbrains.ocelot.ot.model.ot.merger.accumulator;

import java.util.List;

import jetbrains.ocelot.ot.model.ot.Operation;

/**
 * Accumulates the operations it accepts as valid and returns the collected sequence.
 */
public interface Accumulator<OperationT extends Operation<?>> {
    /**
     * Whether op can be added here; callers are expected to check this before addOp.
     */
    boolean isValid(Operation<?> op);

    void addOp(OperationT op);

    List<OperationT> collectOps();
}
