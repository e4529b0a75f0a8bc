package jetbrains.ocelot.base.observable.transform;

public interface Transformer<SourceT, TargetT> {
  Transformation<SourceT, TargetT> transform(SourceT source);
}
