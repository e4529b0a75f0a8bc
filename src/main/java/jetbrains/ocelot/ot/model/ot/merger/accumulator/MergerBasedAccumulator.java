/*
 * Holds one OperationsMerger for its subclasses and exposes it only through merge, which hands a
 * list of inner operations to the merger and returns its single combined result. The constructor
 * is package-private, so subclasses must live in this package.
 */
package jetbrains.ocelot.ot.model.ot.merger.accumulator;

import java.util.List;

import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.merger.OperationsMerger;

public abstract class MergerBasedAccumulator<OperationT extends Operation<?>> implements Accumulator<OperationT>{
    private final OperationsMerger myMerger;

    MergerBasedAccumulator(OperationsMerger merger) {
        myMerger = merger;
    }

    protected final <InnerModelT> Operation<InnerModelT> merge(List<Operation<InnerModelT>> ops) {
        return myMerger.merge(ops);
    }
}
