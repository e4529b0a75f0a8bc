package jetbrains.ocelot.base.observable.property;

public interface Property<ValueT> extends ReadableProperty<ValueT>, WritableProperty<ValueT> {
}
