package jetbrains.ocelot.ot.model.ot.persistence;

/**
 * A typed key for a kind of model or id; kinds compare by identity.
 */
public final class ModelKind<T> {
  /**
   * Used only by toString. Equals and hashCode stay those of Object, so map keys match by
   * identity.
   */
  private final String myName;

  public ModelKind(String name) {
    myName = name;
  }

  @Override
  public String toString() {
    return myName;
  }
}
