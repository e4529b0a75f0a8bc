/*
 * An operation that leaves the model unchanged, is its own inverse and lets any concurrent
 * operation through as it is; compose returns one for an empty list.
 */
package jetbrains.ocelot.ot.model.ot;

public class NopOperation<ModelT> extends BaseOperation<ModelT> {
  @Override
  public ModelT execute(ModelT model) {
    return model;
  }

  @Override
  public Operation<ModelT> invert() {
    // Undoing nothing is nothing, so the same instance serves as its own inverse.
    return this;
  }

  @Override
  protected Operation<ModelT> doTransform(Operation<ModelT> other, boolean server) {
    return other;
  }

  @Override
  public boolean isNop() {
    return true;
  }

  @Override
  public String toString() {
    return "nop";
  }
}
