package jetbrains.ocelot.base.observable.property;

import java.util.Objects;

import jetbrains.ocelot.base.function.Function;
import jetbrains.ocelot.base.observable.event.EventHandler;
import jetbrains.ocelot.base.registration.Registration;

public final class Properties {
  /**
   * A live view of f applied to the source's value; its handlers hear only changes of the mapped
   * value.
   */
  public static <SourceT, TargetT> ReadableProperty<TargetT> map(
      final ReadableProperty<SourceT> source, final Function<? super SourceT, ? extends TargetT> f) {
    return new ReadableProperty<TargetT>() {
      @Override
      public String getPropExpr() {
        return "transform(" + source.getPropExpr() + ", " + f + ")";
      }

      @Override
      public TargetT get() {
        return f.apply(source.get());
      }

      @Override
      public Registration addHandler(final EventHandler<? super PropertyChangeEvent<TargetT>> handler) {
        return source.addHandler(event -> {
          TargetT oldValue = f.apply(event.getOldValue());
          TargetT newValue = f.apply(event.getNewValue());
          if (!Objects.equals(oldValue, newValue)) {
            handler.onEvent(new PropertyChangeEvent<>(oldValue, newValue));
          }
        });
      }
    };
  }

  private Properties() {
  }
}
