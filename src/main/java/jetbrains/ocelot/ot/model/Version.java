/*
 * Holds the OT version string that VersionMismatchException reports as actual.
 */
package jetbrains.ocelot.ot.model;

public final class Version {
  public static final String OT_VERSION = "6";

  private Version() {
  }
}
