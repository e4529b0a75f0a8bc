/*
 * Pairs an event name with its event class, so on and onEvent hand listeners the right event type
 * without casts. The constructor is private, so only these constants exist.
 */
package jetbrains.ocelot.base.domCore.dom;

/**
 * A DOM event name together with the type of the events dispatched under it.
 */
public final class DomEventType<EventT extends DomBaseEvent> {
  public static final DomEventType<DomBaseEvent> ERROR = new DomEventType<>("error");
  public static final DomEventType<DomBaseEvent> CHANGE = new DomEventType<>("change");
  /**
   * keydown and keypress both deliver a DomKeyEvent, with its key code and modifier flags.
   */
  public static final DomEventType<DomKeyEvent> KEY_DOWN = new DomEventType<>("keydown");
  public static final DomEventType<DomKeyEvent> KEY_PRESS = new DomEventType<>("keypress");
  public static final DomEventType<DomMouseEvent> CLICK = new DomEventType<>("click");
  public static final DomEventType<DomMouseEvent> MOUSE_DOWN = new DomEventType<>("mousedown");
  public static final DomEventType<DomMouseEvent> CONTEXT_MENU = new DomEventType<>("contextmenu");

  private final String myName;

  private DomEventType(String name) {
    myName = name;
  }

  public String getName() {
    return myName;
  }
}
