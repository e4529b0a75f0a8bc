/*
 * Builds a new EdtManager for the given name on each call.
 */
package jetbrains.ocelot.base.edt;

public interface EdtManagerFactory {
  EdtManager createEdtManager(String name);
}
