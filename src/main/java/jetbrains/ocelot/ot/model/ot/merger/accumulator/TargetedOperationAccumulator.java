/*
 * Groups targeted operations by role, keeping each role's inner operations in arrival order. At
 * collection time, each group is merged into one inner operation and rewrapped as a targeted
 * operation for that role. Roles whose merge is a no-op are dropped. Output order follows HashMap
 * iteration, not arrival order.
 */
package jetbrains.ocelot.ot.model.ot.merger.accumulator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.ocelot.base.function.Function;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.merger.OperationsMerger;
import jetbrains.ocelot.ot.model.ot.targeted.TargetedOperation;

public abstract class TargetedOperationAccumulator<RoleT, TargetT, OperationT extends TargetedOperation<?, RoleT, TargetT>> extends MergerBasedAccumulator<OperationT> {
    private Map<RoleT, List<Operation<TargetT>>> myMap;
    private Map<RoleT, Function<Operation<TargetT>, OperationT>> myCreators;

    protected TargetedOperationAccumulator(OperationsMerger merger) {
        super(merger);
        myMap = new HashMap<RoleT, List<Operation<TargetT>>>();
        myCreators = new HashMap<RoleT, Function<Operation<TargetT>, OperationT>>();
    }

    @Override
    public void addOp(OperationT op) {
        RoleT role = op.getRole();
        if (!myMap.containsKey(role)) {
            myMap.put(role, new ArrayList<Operation<TargetT>>());
            // The creator captures the first operation seen for this role. Every merged result for
            // the role is rewrapped through that operation's createOperation.
            myCreators.put(role, new Function<Operation<TargetT>, OperationT>() {
                @Override
                public OperationT apply(Operation<TargetT> value) {
                    return (OperationT) op.createOperation(value);
                }
            });
        }
        // Only the inner operation is stored. The role and the wrapper are rebuilt later by the
        // creator.
        myMap.get(role).add(op.getOperation());
    }

    @Override
    public List<OperationT> collectOps() {
        List<OperationT> result = new ArrayList<OperationT>();
        for (Map.Entry<RoleT, List<Operation<TargetT>>> roleOpsEntry : myMap.entrySet()) {
            Operation<TargetT> merge = merge(roleOpsEntry.getValue());
            if (!merge.isNop()) {
                // Each role in myMap has a creator, since both maps are filled together in addOp.
                result.add(myCreators.get(roleOpsEntry.getKey()).apply(merge));
            }
        }
        return result;
    }
}
