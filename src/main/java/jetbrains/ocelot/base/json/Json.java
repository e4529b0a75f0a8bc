package jetbrains.ocelot.base.json;

/**
 * Parses JSON text; printing is done by {@link JsonValue#toString()}.
 */
public final class Json {
  public static JsonValue parse(String text) {
    Parser parser = new Parser(text);
    try {
      JsonValue result = parser.value();
      parser.skipSpaces();
      if (parser.myPos != text.length()) {
        throw parser.error("Unexpected text");
      }
      return result;
    } catch (IndexOutOfBoundsException | NumberFormatException e) {
      throw new JsonParsingException("Invalid JSON at " + parser.myPos + ": " + text, e);
    }
  }

  private Json() {
  }

  private static final class Parser {
    private final String myText;
    private int myPos;

    private Parser(String text) {
      myText = text;
    }

    private JsonParsingException error(String message) {
      return new JsonParsingException(message + " at " + myPos + ": " + myText, null);
    }

    private void skipSpaces() {
      while (myPos < myText.length() && Character.isWhitespace(myText.charAt(myPos))) {
        myPos++;
      }
    }

    private boolean next(char c) {
      skipSpaces();
      if (myText.charAt(myPos) == c) {
        myPos++;
        return true;
      }
      return false;
    }

    private void expect(char c) {
      if (!next(c)) {
        throw error("Expected '" + c + "'");
      }
    }

    private JsonValue word(String word, JsonValue value) {
      if (!myText.startsWith(word, myPos)) {
        throw error("Unexpected token");
      }
      myPos += word.length();
      return value;
    }

    private JsonValue value() {
      skipSpaces();
      char c = myText.charAt(myPos);
      switch (c) {
        case '{': {
          myPos++;
          JsonObject result = new JsonObject();
          if (next('}')) {
            return result;
          }
          do {
            skipSpaces();
            String key = string();
            expect(':');
            result.put(key, value());
          } while (next(','));
          expect('}');
          return result;
        }
        case '[': {
          myPos++;
          JsonArray result = new JsonArray();
          if (next(']')) {
            return result;
          }
          do {
            result.add(value());
          } while (next(','));
          expect(']');
          return result;
        }
        case '"': return new JsonString(string());
        case 't': return word("true", new JsonBoolean(true));
        case 'f': return word("false", new JsonBoolean(false));
        case 'n': return word("null", new JsonNull());
        default: {
          int start = myPos;
          while (myPos < myText.length() && "+-.eE0123456789".indexOf(myText.charAt(myPos)) >= 0) {
            myPos++;
          }
          if (start == myPos) {
            throw error("Unexpected character '" + c + "'");
          }
          return new JsonNumber(Double.parseDouble(myText.substring(start, myPos)));
        }
      }
    }

    private String string() {
      if (myText.charAt(myPos++) != '"') {
        throw error("Expected string");
      }
      StringBuilder sb = new StringBuilder();
      for (char c = myText.charAt(myPos++); c != '"'; c = myText.charAt(myPos++)) {
        if (c != '\\') {
          sb.append(c);
          continue;
        }
        char e = myText.charAt(myPos++);
        switch (e) {
          case 'n': sb.append('\n'); break;
          case 'r': sb.append('\r'); break;
          case 't': sb.append('\t'); break;
          case 'b': sb.append('\b'); break;
          case 'f': sb.append('\f'); break;
          case 'u':
            sb.append((char) Integer.parseInt(myText.substring(myPos, myPos + 4), 16));
            myPos += 4;
            break;
          default: sb.append(e);
        }
      }
      return sb.toString();
    }
  }
}
