package jetbrains.ocelot.base.id;

/**
 * An id of some kind: ids of the same class are equal when their strings are. The name, if any, is
 * only for reading.
 */
public abstract class BaseId {
  private final String myId;
  private final String myName;

  /**
   * A fresh random id.
   */
  protected BaseId() {
    this(IdGenerator.nextBase62RandomId());
  }

  protected BaseId(String id) {
    this(id, null);
  }

  protected BaseId(String id, String name) {
    myId = id;
    myName = name;
  }

  public String getId() {
    return myId;
  }

  @Override
  public boolean equals(Object o) {
    return o != null && o.getClass() == getClass() && myId.equals(((BaseId) o).myId);
  }

  @Override
  public int hashCode() {
    return myId.hashCode();
  }

  @Override
  public String toString() {
    return myName == null ? myId : myId + " (" + myName + ")";
  }
}
