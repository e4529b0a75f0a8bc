package jetbrains.ocelot.base.domCore.dom;

import java.util.ArrayList;
import java.util.List;

import jetbrains.ocelot.base.domCore.js.JsObject;

import org.teavm.jso.JSBody;

/**
 * Turns a JavaScript error into a Java exception whose stack trace comes from the error's stack
 * text, in either the "at function (file:line:column)" form or the "function@file:line:column" form.
 */
public final class DomErrorParser {
  /**
   * Undefined and null both come back as null; any other value is turned into text.
   */
  @JSBody(params = {"obj", "key"}, script = "return obj[key] === undefined || obj[key] === null ? null : String(obj[key]);")
  private static native String getString(JsObject obj, String key);

  @JSBody(params = "obj", script = "return String(obj);")
  private static native String asString(JsObject obj);

  public static Throwable parseError(JsObject jsError) {
    String message = getString(jsError, "message");
    String name = getString(jsError, "name");
    String stack = getString(jsError, "stack");
    if (message == null) {
      // A thrown string or number carries no fields; its text is the message.
      message = asString(jsError);
    }
    // Gives "TypeError: message" when a name is present, else the message alone.
    RuntimeException result = new RuntimeException(name != null ? name + ": " + message : message);
    // A missing stack gives an empty trace, since its only empty line matches neither form.
    result.setStackTrace(parseStack(stack == null ? "" : stack));
    return result;
  }

  static StackTraceElement[] parseStack(String stack) {
    List<StackTraceElement> frames = new ArrayList<>();
    for (String line : stack.split("\n")) {
      line = line.trim();
      String function;
      String location;
      // "at f (a.js:1:2)" has a function; a frame without one has no parentheses, so the rest is
      // the location.
      if (line.startsWith("at ")) {
        line = line.substring(3);
        // The last " (" marks the location, because the function text before it may hold spaces or
        // parentheses.
        int open = line.lastIndexOf(" (");
        if (open >= 0 && line.endsWith(")")) {
          function = line.substring(0, open);
          location = line.substring(open + 2, line.length() - 1);
        } else {
          function = "";
          location = line;
        }
      } else if (line.contains("@")) {
        int at = line.lastIndexOf('@');
        function = line.substring(0, at);
        location = line.substring(at + 1);
      } else {
        // The first line of a V8 stack repeats the message.
        continue;
      }
      frames.add(toFrame(function, location));
    }
    return frames.toArray(new StackTraceElement[0]);
  }

  private static StackTraceElement toFrame(String function, String location) {
    // The location ends with ":line:column"; either part may be missing.
    int lineNumber = -1;
    String file = location;
    for (int i = 0; i < 2; i++) {
      int colon = file.lastIndexOf(':');
      if (colon < 0 || !file.substring(colon + 1).matches("\\d+")) {
        break;
      }
      lineNumber = Integer.parseInt(file.substring(colon + 1));
      file = file.substring(0, colon);
    }
    int dot = function.lastIndexOf('.');
    // "Foo.bar" gives class "Foo" and method "bar"; "bar" or ".bar" gives an empty class.
    String className = dot > 0 ? function.substring(0, dot) : "";
    String methodName = function.substring(dot + 1);
    // A line number of -1 means unknown.
    return new StackTraceElement(className, methodName.isEmpty() ? "<anonymous>" : methodName, file, lineNumber);
  }

  private DomErrorParser() {
  }
}
