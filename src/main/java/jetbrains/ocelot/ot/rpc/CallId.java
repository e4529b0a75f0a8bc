package jetbrains.ocelot.ot.rpc;

import jetbrains.ocelot.base.id.BaseId;
import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.base.json.JsonString;

/**
 * Identifies one RPC call; it travels in slot 0 of the call and of its reply.
 */
public final class CallId extends BaseId {
  /**
   * A fresh id.
   */
  public CallId() {
  }

  /**
   * Rebuilds an id read from a message; the public constructor makes fresh ones.
   */
  private CallId(String id) {
    super(id);
  }

  /**
   * The id in slot 0, or null when the slot is missing or holds no string.
   */
  public static CallId readFrom(JsonArray message) {
    return message.size() > 0 && message.get(0) instanceof JsonString ? new CallId(message.getString(0)) : null;
  }
}
