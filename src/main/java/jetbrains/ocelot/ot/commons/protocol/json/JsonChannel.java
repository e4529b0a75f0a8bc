/*
 * Receives messages, each delivered as one JSON array.
 */
package jetbrains.ocelot.ot.commons.protocol.json;

import jetbrains.ocelot.base.json.JsonArray;

public interface JsonChannel {
  void messageReceived(JsonArray message);
}
