package jetbrains.ocelot.ot.model.ot;

/**
 * A change of a model. {@code transform(other, server)} rewrites a concurrent {@code other}, made on the same state
 * as this one, so that it applies after this; {@code server} says this operation is the server's, which wins ties.
 */
public interface Operation<ModelT> {
  /**
   * Callers use the returned model in place of the argument; it may be the same object, changed in
   * place.
   */
  ModelT execute(ModelT model);

  Operation<ModelT> invert();

  Operation<ModelT> transform(Operation<ModelT> other, boolean server);

  boolean isNop();

  String toPrettyString();

  String toPrettyString(String indent);
}
