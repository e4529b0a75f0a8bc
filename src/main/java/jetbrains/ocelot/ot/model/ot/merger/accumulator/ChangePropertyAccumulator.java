/*
 * Gathers property-change operations and merges those that hit the same node property id, using
 * the shared annotator-preserving merger; all grouping and merging comes from
 * TargetedOperationAccumulator.
 */
package jetbrains.ocelot.ot.model.ot.merger.accumulator;

import jetbrains.ocelot.ot.model.node.NodePropertyId;
import jetbrains.ocelot.ot.model.node.ot.nodeOperations.ChangePropertyOperation;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.merger.SimpleAnnotatorPreservingOperationsMerger;

public class ChangePropertyAccumulator extends TargetedOperationAccumulator<NodePropertyId, String, ChangePropertyOperation> {
    public ChangePropertyAccumulator() {
        super(SimpleAnnotatorPreservingOperationsMerger.getInstance());
    }

    @Override
    public boolean isValid(Operation<?> op) {
        return op instanceof ChangePropertyOperation;
    }
}
