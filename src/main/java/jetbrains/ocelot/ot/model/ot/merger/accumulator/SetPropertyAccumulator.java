package jetbrains.ocelot.ot.model.ot.merger.accumulator;

import jetbrains.ocelot.ot.model.entity.EntityPropertyId;
import jetbrains.ocelot.ot.model.entity.ot.entity.SetPropertyOperation;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.merger.OperationsMerger;

/**
 * Groups entity property sets by property id and merges each property's operations separately.
 */
public class SetPropertyAccumulator extends TargetedOperationAccumulator<EntityPropertyId, String, SetPropertyOperation> {
    public SetPropertyAccumulator(OperationsMerger merger) {
        super(merger);
    }

    @Override
    public boolean isValid(Operation<?> op) {
        return op instanceof SetPropertyOperation;
    }
}
