package jetbrains.ocelot.ot.commons.protocol;

/**
 * Who is on the other end of a connection. {@link #ANONYMOUS} is told apart by identity.
 */
public class Credentials {
  /**
   * Compare with == against this constant; a new Credentials("anonymous") is not anonymous.
   */
  public static final Credentials ANONYMOUS = new Credentials("anonymous");

  private final String myUserId;

  public Credentials(String userId) {
    myUserId = userId;
  }

  public String getUserId() {
    return myUserId;
  }

  @Override
  public String toString() {
    return "Credentials[" + myUserId + "]";
  }
}
