/*
 * A value register with a checked old value. execute fails unless the current value equals the
 * expected old one, invert swaps old and new, and a set to an equal value is a nop.
 */
package jetbrains.ocelot.ot.model.ot.primitives.value;

import java.util.Objects;

import jetbrains.ocelot.ot.model.ot.BaseOperation;
import jetbrains.ocelot.ot.model.ot.NopOperation;
import jetbrains.ocelot.ot.model.ot.Operation;

/**
 * Replaces a value; of two concurrent sets the server's value stays.
 */
public class SetValueOperation<ValueT> extends BaseOperation<ValueT> {
  private final ValueT myOldValue;
  private final ValueT myNewValue;

  public SetValueOperation(ValueT oldValue, ValueT newValue) {
    myOldValue = oldValue;
    myNewValue = newValue;
  }

  public ValueT getOldValue() {
    return myOldValue;
  }

  public ValueT getNewValue() {
    return myNewValue;
  }

  @Override
  public ValueT execute(ValueT value) {
    // Objects.equals lets the old value and the current value be null.
    if (!Objects.equals(value, myOldValue)) {
      throw new IllegalStateException("Unexpected value: " + value + ", expected " + myOldValue);
    }
    return myNewValue;
  }

  @Override
  public Operation<ValueT> invert() {
    return new SetValueOperation<>(myNewValue, myOldValue);
  }

  @Override
  protected Operation<ValueT> doTransform(Operation<ValueT> other, boolean server) {
    if (other instanceof SetValueOperation) {
      ValueT otherNew = ((SetValueOperation<ValueT>) other).getNewValue();
      // With server true, the other set is dropped. Otherwise it is rebased onto this one's
      // result; for example, this sets 1 to 2 and the other sets 1 to 3, so the other becomes 2 to
      // 3. Equal new values give a nop on both sides.
      return server || Objects.equals(myNewValue, otherNew) ? new NopOperation<>() : new SetValueOperation<>(myNewValue, otherNew);
    }
    return super.doTransform(other, server);
  }

  @Override
  public boolean isNop() {
    // Because this compares old and new, a rebased result such as 2 to 2 also counts as a nop.
    return Objects.equals(myOldValue, myNewValue);
  }

  @Override
  public String toString() {
    return "setValue[" + myOldValue + " -> " + myNewValue + "]";
  }
}
