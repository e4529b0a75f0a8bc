package jetbrains.ocelot.ot.model.ot.merger.accumulator;

import java.util.Set;

import jetbrains.ocelot.ot.model.entity.EntityReference;
import jetbrains.ocelot.ot.model.entity.EntityReferenceId;
import jetbrains.ocelot.ot.model.entity.ot.entity.SetReferenceOperation;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.merger.OperationsMerger;

/**
 * Groups reference-set changes by reference id; each id's set operations are merged on their own.
 */
public class SetReferenceAccumulator extends TargetedOperationAccumulator<EntityReferenceId, Set<EntityReference>, SetReferenceOperation> {
    public SetReferenceAccumulator(OperationsMerger merger) {
        super(merger);
    }

    @Override
    public boolean isValid(Operation<?> op) {
        return op instanceof SetReferenceOperation;
    }
}
