package jetbrains.ocelot.base.observable.property;

import jetbrains.ocelot.base.function.Function;
import jetbrains.ocelot.base.observable.event.EventHandler;
import jetbrains.ocelot.base.registration.Registration;

/**
 * A value that can be read and watched for changes.
 */
public interface ReadableProperty<ValueT> {
  String getPropExpr();

  ValueT get();

  Registration addHandler(EventHandler<? super PropertyChangeEvent<ValueT>> handler);

  /**
   * A live view of f applied to this value; a null value reads as ifNull.
   */
  default <TargetT> ReadableProperty<TargetT> map(final Function<? super ValueT, ? extends TargetT> f, final TargetT ifNull) {
    return Properties.map(this, value -> value == null ? ifNull : f.apply(value));
  }
}
