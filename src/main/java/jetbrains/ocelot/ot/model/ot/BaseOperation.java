package jetbrains.ocelot.ot.model.ot;

import java.util.ArrayList;
import java.util.List;

/**
 * Transform dispatch: a nop on either side changes nothing (so rolled-back changes stop transforming); composite and
 * annotated operations on the other side are taken apart here; then
 * {@link #doTransform} gives this operation's own rules, and its fallback asks the other operation to move itself
 * through this one ({@link #doTransformThrough}), which by default leaves it unchanged.
 */
public abstract class BaseOperation<ModelT> implements Operation<ModelT> {
  @Override
  public final Operation<ModelT> transform(Operation<ModelT> other, boolean server) {
    if (other.isNop()) {
      // A NopOperation is returned as it is; an annotated or composite nop becomes a plain
      // NopOperation and loses its annotation.
      return other instanceof NopOperation ? other : new NopOperation<>();
    }
    if (isNop()) {
      // This operation changes nothing, so other applies as it is.
      return other;
    }
    if (other instanceof CompositeOperation) {
      List<Operation<ModelT>> result = new ArrayList<>();
      Operation<ModelT> self = this;
      for (Operation<ModelT> op : ((CompositeOperation<ModelT>) other).getOperations()) {
        // Each part of other moves past self, then self moves past that part. The server flag is
        // swapped because the two sides swap. E.g. with parts a, b: a' = this.transform(a), self'
        // = a.transform(this), b' = self'.transform(b).
        result.add(self.transform(op, server));
        self = op.transform(self, !server);
      }
      return new CompositeOperation<>(result);
    }
    if (other instanceof AnnotatedOperation) {
      AnnotatedOperation<ModelT> annotated = (AnnotatedOperation<ModelT>) other;
      // The annotation stays on the transformed result.
      return new AnnotatedOperation<>(annotated.getUserId(), annotated.getTime(), transform(annotated.getOperation(), server));
    }
    return doTransform(other, server);
  }

  protected Operation<ModelT> doTransform(Operation<ModelT> other, boolean server) {
    // Without rules of its own, other moves itself through this; an other that is not a
    // BaseOperation is left as it is.
    return other instanceof BaseOperation ? ((BaseOperation<ModelT>) other).doTransformThrough(this, server) : other;
  }

  /**
   * Returns this operation rewritten to apply after {@code other}, a concurrent operation; {@code server} is the flag
   * of {@code other.transform(this, server)}.
   */
  protected Operation<ModelT> doTransformThrough(Operation<ModelT> other, boolean server) {
    return this;
  }

  @Override
  public boolean isNop() {
    return false;
  }

  @Override
  public String toPrettyString() {
    return toPrettyString("");
  }

  @Override
  public String toPrettyString(String indent) {
    return indent + this + "\n";
  }
}
