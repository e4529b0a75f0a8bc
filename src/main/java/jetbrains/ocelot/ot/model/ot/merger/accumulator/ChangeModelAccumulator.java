/*
 * Collects whole-model set operations in arrival order and, on collection, merges them with the
 * shared annotator-preserving merger into at most one operation. addOp does no type check of its
 * own, so callers must pass only operations that isValid accepted.
 */
package jetbrains.ocelot.ot.model.ot.merger.accumulator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jetbrains.ocelot.ot.model.node.Model;
import jetbrains.ocelot.ot.model.node.ot.SetModelOperation;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.merger.SimpleAnnotatorPreservingOperationsMerger;

public class ChangeModelAccumulator extends MergerBasedAccumulator<Operation<Model>>{
    private final List<Operation<Model>> myOps;

    public ChangeModelAccumulator() {
        super(SimpleAnnotatorPreservingOperationsMerger.getInstance());
        myOps = new ArrayList<Operation<Model>>();
    }

    @Override
    public boolean isValid(Operation<?> op) {
        return op instanceof SetModelOperation;
    }

    @Override
    public void addOp(Operation<Model> op) {
        myOps.add(op);
    }

    @Override
    public List<Operation<Model>> collectOps() {
        // A merge that cancels out, for example a set followed by its inverse, is a no-op and
        // yields an empty list rather than a list holding a no-op.
        Operation<Model> mergeResult = merge(myOps);
        return mergeResult.isNop() ? Collections.<Operation<Model>>emptyList() : Collections.singletonList(mergeResult);
    }
}
