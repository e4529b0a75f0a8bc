package jetbrains.datalore.base.json.persister;

/**
 * The key a persisted value is stored under.
 */
public final class PersistenceId {
  /**
   * No equals is defined, so two ids with the same text are different.
   */
  private final String myId;

  public PersistenceId(String id) {
    myId = id;
  }

  public String getId() {
    return myId;
  }
}
