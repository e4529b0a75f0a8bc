/*
 * Persists Void values as null in both directions, so a void result carries no payload; toString
 * returns a fixed readable name.
 */
package jetbrains.ocelot.ot.rpc.persistence;

import jetbrains.ocelot.base.persister.Persister;

final class VoidPersister implements Persister<Void> {
  @Override public String toString() {
    return "voidPersister";
  }

  @Override
  public Void deserialize(String value) {
    return null;
  }

  @Override
  public String serialize(Void value) {
    return null;
  }
}
