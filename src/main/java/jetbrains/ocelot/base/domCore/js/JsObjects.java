package jetbrains.ocelot.base.domCore.js;

import org.teavm.jso.JSBody;

/**
 * Static access to plain JavaScript objects.
 */
public final class JsObjects {
  /**
   * Only null and undefined give true; every other value gives false.
   */
  @JSBody(params = "obj", script = "return obj === null || obj === undefined;")
  public static native boolean isNullOrUndefined(JsObject obj);

  /**
   * Reads obj[key]; undefined comes back as null.
   */
  @JSBody(params = {"obj", "key"}, script = "return obj[key] === undefined ? null : obj[key];")
  public static native JsObject getAsObject(JsObject obj, String key);

  /**
   * A fresh empty object on each call.
   */
  @JSBody(script = "return {};")
  public static native <T extends JsObject> T create();

  private JsObjects() {
  }
}
