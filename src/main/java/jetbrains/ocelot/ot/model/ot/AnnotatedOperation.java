/*
 * Wraps an operation with a user id and a time that are kept through inversion.
 * BaseOperation.transform rewraps an annotated operation on the other side, so that side keeps its
 * annotation through transforms.
 */
package jetbrains.ocelot.ot.model.ot;

import java.util.Collections;
import java.util.List;

/**
 * An operation marked with its author and time; it executes, inverts and transforms as the wrapped operation.
 */
public class AnnotatedOperation<ModelT> extends BaseOperation<ModelT> implements OperationContainer<ModelT> {
  private final String myUserId;
  private final long myTime;
  private final Operation<ModelT> myOperation;

  public AnnotatedOperation(String userId, long time, Operation<ModelT> operation) {
    myUserId = userId;
    myTime = time;
    myOperation = operation;
  }

  public String getUserId() {
    return myUserId;
  }

  public long getTime() {
    return myTime;
  }

  public Operation<ModelT> getOperation() {
    return myOperation;
  }

  @Override
  public List<Operation<ModelT>> getOperations() {
    // The wrapped operation is exposed as a one-element list, so code that walks containers sees
    // through the annotation.
    return Collections.singletonList(myOperation);
  }

  @Override
  public ModelT execute(ModelT model) {
    return myOperation.execute(model);
  }

  @Override
  public Operation<ModelT> invert() {
    // Inversion keeps the author and time and inverts only the wrapped operation.
    return new AnnotatedOperation<>(myUserId, myTime, myOperation.invert());
  }

  @Override
  protected Operation<ModelT> doTransform(Operation<ModelT> other, boolean server) {
    // Delegates to the wrapped operation, so the result carries none of this operation's
    // annotation; the other side's annotation was already kept by BaseOperation.transform.
    return myOperation.transform(other, server);
  }

  @Override
  public boolean isNop() {
    // A wrapped nop makes this a nop, so transforms skip it on either side.
    return myOperation.isNop();
  }

  @Override
  public String toString() {
    return "annotated[u = " + myUserId + ";t = " + myTime + ";o = " + myOperation + "]";
  }

  @Override
  public String toPrettyString(String indent) {
    return indent + "annotated[u = " + myUserId + ";t = " + myTime + "\n" + myOperation.toPrettyString(indent + "  ") + indent + "]\n";
  }
}
