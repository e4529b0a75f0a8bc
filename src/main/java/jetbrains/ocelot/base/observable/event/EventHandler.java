package jetbrains.ocelot.base.observable.event;

public interface EventHandler<EventT> {
  void onEvent(EventT event);
}
