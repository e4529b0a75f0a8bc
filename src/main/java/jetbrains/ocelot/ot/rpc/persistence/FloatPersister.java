/*
 * Persists floats as decimal strings with 0 as the default: 0 and null serialize to a null string,
 * a null string reads back as 0, and 1.5f gives "1.5".
 */
package jetbrains.ocelot.ot.rpc.persistence;

import jetbrains.ocelot.base.persister.Persister;

final class FloatPersister implements Persister<Float> {
  private final float myDefaultValue = 0f;

  public Float deserialize(String value) {
    return value == null ? myDefaultValue : Float.parseFloat(value);
  }

  public String serialize(Float value) {
    return value != null && value != myDefaultValue ? value.toString() : null;
  }

  @Override
  public String toString() {
    return "floatPersister[default = " + myDefaultValue + "]";
  }
}
