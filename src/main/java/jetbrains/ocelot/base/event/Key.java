package jetbrains.ocelot.base.event;

/**
 * Keyboard keys.
 */
public enum Key {
  /**
   * KeyStrokeSpec matches on these constants alone, with no modifiers.
   */
  ENTER, UP, DOWN
}
