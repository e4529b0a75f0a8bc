package jetbrains.ocelot.base.event.dom;

import jetbrains.ocelot.base.domCore.dom.DomKeyEvent;
import jetbrains.ocelot.base.event.Key;
import jetbrains.ocelot.base.event.KeyStrokeSpec;

/**
 * Matches browser key events against key strokes.
 */
public final class DomEventUtil {
  public static boolean matches(DomKeyEvent event, KeyStrokeSpec spec) {
    return event.getKeyCode() == keyCode(spec.getKey());
  }

  private static int keyCode(Key key) {
    switch (key) {
      case ENTER:
        return 13;
      case UP:
        return 38;
      default:
        return 40;
    }
  }

  private DomEventUtil() {
  }
}
