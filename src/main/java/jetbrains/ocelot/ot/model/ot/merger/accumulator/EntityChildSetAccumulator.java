/*
 * Gathers child-set operations and merges those for the same entity child id. The merger is passed
 * in by the caller, and all grouping comes from TargetedOperationAccumulator.
 */
package jetbrains.ocelot.ot.model.ot.merger.accumulator;

import jetbrains.ocelot.ot.model.entity.EntityChildId;
import jetbrains.ocelot.ot.model.entity.EntitySet;
import jetbrains.ocelot.ot.model.entity.ot.entity.ChildSetOperation;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.merger.OperationsMerger;

public class EntityChildSetAccumulator extends TargetedOperationAccumulator<EntityChildId, EntitySet, ChildSetOperation> {

    public EntityChildSetAccumulator(OperationsMerger merger) {
        super(merger);
    }

    @Override
    public boolean isValid(Operation<?> op) {
        return op instanceof ChildSetOperation;
    }
}
