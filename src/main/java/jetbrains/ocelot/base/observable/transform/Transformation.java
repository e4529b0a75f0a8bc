package jetbrains.ocelot.base.observable.transform;

/**
 * The live result of a {@link Transformer} applied to a source.
 */
public interface Transformation<SourceT, TargetT> {
  TargetT getTarget();
}
