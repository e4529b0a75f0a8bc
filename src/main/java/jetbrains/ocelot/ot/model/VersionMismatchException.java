/*
 * Unchecked exception for an OT version mismatch; passing "5" gives "actual is 6 but received 5".
 */
package jetbrains.ocelot.ot.model;

public class VersionMismatchException extends RuntimeException {
  public VersionMismatchException() {
  }

  public VersionMismatchException(String differentVersion) {
    super("actual is " + Version.OT_VERSION + " but received " + differentVersion);
  }
}
