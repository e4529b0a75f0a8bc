package jetbrains.ocelot.ot.model.ot.merger.accumulator;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.primitives.value.SetValueOperation;

public class SetValueAccumulator implements Accumulator<Operation<String>>{
    private boolean myInited = false;
    private String myBaseValue;
    private String myCurrentValue;

    @Override
    public boolean isValid(Operation<?> op) {
        // Rejects anything but a value-set operation.
        if (!(op instanceof SetValueOperation)) {
            return false;
        }
        SetValueOperation<?> setValueOperation = (SetValueOperation<?>) op;
        // Only null or String values are accepted, because addOp casts to
        // SetValueOperation<String>.
        return nullOrString(setValueOperation.getOldValue()) && nullOrString(setValueOperation.getNewValue());
    }

    private boolean nullOrString(Object o) {
        return (o == null) || (o instanceof String);
    }

    @Override
    public void addOp(Operation<String> op) {
        SetValueOperation<String> setValueOp = (SetValueOperation<String>) op;
        // The flag, not a null check, marks the first operation, since a legitimate old value may
        // itself be null.
        if (!myInited) {
            myBaseValue = setValueOp.getOldValue();
            myInited = true;
        }
        // Only the first old value and the last new value are kept, so operations must arrive in
        // order.
        myCurrentValue = setValueOp.getNewValue();
    }

    @Override
    public List<Operation<String>> collectOps() {
        // Example: set a→b then b→a leaves base and current equal, giving an empty list. Set
        // null→x gives one set null→x.
        return myInited && !Objects.equals(myBaseValue, myCurrentValue) ?
            Collections.<Operation<String>>singletonList(new SetValueOperation<String>(myBaseValue, myCurrentValue)) :
            Collections.<Operation<String>>emptyList();
    }
}
