package jetbrains.ocelot.base.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class JsonTest {
  @Test
  public void escapesAndNestingParseAndPrintBack() {
    String text = " { \"a\\\"b\" : [1, -2.5, true, null, {\"t\":\"line\\nnext\\ttab\\\\ \\u00e9\\u0001\"}], \"e\": {}, \"f\": [ ] } ";
    JsonObject json = (JsonObject) Json.parse(text);
    JsonArray array = (JsonArray) json.get("a\"b");
    assertEquals(1, array.getInt(0));
    assertNull(array.getString(3));
    assertEquals("line\nnext\ttab\\ \u00e9\u0001", ((JsonObject) array.get(4)).getString("t"));
    String printed = "{\"a\\\"b\":[1,-2.5,true,null,{\"t\":\"line\\nnext\\ttab\\\\ \u00e9\\u0001\"}],\"e\":{},\"f\":[]}";
    assertEquals(printed, json.toString());
    assertEquals(printed, Json.parse(printed).toString());

    for (String bad : new String[] {"[1,", "{\"a\" 1}", "[1] x", "tru", "\"open"}) {
      try {
        Json.parse(bad);
        fail(bad);
      } catch (JsonParsingException expected) {
      }
    }
  }
}
