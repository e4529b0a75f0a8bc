package jetbrains.ocelot.base.event;

/**
 * A key stroke to match key events against; equal for the same key.
 */
public final class KeyStrokeSpec {
  private final Key myKey;

  public KeyStrokeSpec(Key key) {
    myKey = key;
  }

  public Key getKey() {
    return myKey;
  }

  @Override
  public boolean equals(Object o) {
    // Only the key counts; enum constants compare by identity.
    return o instanceof KeyStrokeSpec && ((KeyStrokeSpec) o).myKey == myKey;
  }

  @Override
  public int hashCode() {
    // Agrees with equals, which looks at the key alone.
    return myKey.hashCode();
  }

  @Override
  public String toString() {
    return myKey.toString();
  }
}
