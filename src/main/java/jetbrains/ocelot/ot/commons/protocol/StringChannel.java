/*
 * Receives string messages, one call per message delivered.
 */
package jetbrains.ocelot.ot.commons.protocol;

public interface StringChannel {
  void messageReceived(String message);
}
