/*
 * Implements JsonChannel with an empty body, so messages passed in have no effect.
 */
package jetbrains.ocelot.ot.commons.protocol.json;

import jetbrains.ocelot.base.json.JsonArray;

/**
 * Drops every message.
 */
public class NullJsonChannel implements JsonChannel {
  @Override
  public void messageReceived(JsonArray message) {
  }
}
