/*
 * Groups operations by the role the util extracts from them and keeps one OperationsInfo per role
 * in a ListMap. Each incoming operation is passed to that info as an add, remove or change. Every
 * info receives this accumulator's merge function from the merger-based base class. collectOps
 * concatenates each role's collected operations in the ListMap's entry order.
 */
package jetbrains.ocelot.ot.model.ot.merger.accumulator;

import java.util.ArrayList;
import java.util.List;

import jetbrains.ocelot.base.collect.ListMap;
import jetbrains.ocelot.ot.model.ot.AddChangeRemoveUtil;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.merger.OperationsMerger;

public class AddChangeRemoveAccumulator<ModelT, RoleT, DataT, InnerModelT> extends MergerBasedAccumulator<Operation<ModelT>> {
    private final AddChangeRemoveUtil<ModelT, RoleT, DataT, InnerModelT> myUtil;
    private final ListMap<RoleT, OperationsInfo<ModelT, RoleT, DataT, InnerModelT>> myInfos;

    public AddChangeRemoveAccumulator(OperationsMerger merger,
                                      AddChangeRemoveUtil<ModelT, RoleT, DataT, InnerModelT> util) {
        super(merger);
        myInfos = new ListMap<>();
        myUtil = util;
    }

    @Override
    public boolean isValid(Operation<?> op) {
        // An operation is accepted if the util recognises it as any one of the three kinds.
        return myUtil.isAdd(op) || myUtil.isRemove(op) || myUtil.isChange(op);
    }

    @Override
    public final void addOp(Operation<ModelT> op) {
        RoleT role = myUtil.getRole(op);
        // The info for a role is created lazily on that role's first operation, and all later
        // operations for the role go to the same info.
        if (!myInfos.containsKey(role)) {
            myInfos.put(role, new OperationsInfo<>(myUtil, this::merge));
        }
        OperationsInfo<ModelT, RoleT, DataT, InnerModelT> info = myInfos.get(role);
        // The first matching kind wins, so an operation the util classifies as both add and change
        // is registered only as an add.
        if (myUtil.isAdd(op)) {
            info.registerAdd(op);
        } else if (myUtil.isRemove(op)) {
            info.registerRemove(op);
        } else if (myUtil.isChange(op)) {
            info.registerChange(op);
        }
    }

    @Override
    public final List<Operation<ModelT>> collectOps() {
        List<Operation<ModelT>> result = new ArrayList<>();
        // Output is grouped role by role, following ListMap entry order rather than the order the
        // operations arrived in.
        for (ListMap<RoleT, OperationsInfo<ModelT, RoleT, DataT, InnerModelT>>.Entry roleInfoEntry : myInfos.entrySet()) {
            OperationsInfo<ModelT, RoleT, DataT, InnerModelT> info = roleInfoEntry.value();
            RoleT role = roleInfoEntry.key();
            result.addAll(info.collectOps(role));
        }
        return result;
    }
}
