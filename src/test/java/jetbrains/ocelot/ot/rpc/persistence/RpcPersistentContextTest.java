/*
 * Checks that RpcPersistentContext serializes values to JSON and back. Cases include lists with
 * null and mixed number types, sets, enum sets (empty, and with a constant that has a body),
 * floats, null, JSON objects, and throwables with their causes and stack traces. The context is an
 * anonymous subclass whose class resolver loads classes by name with Class.forName and rethrows an
 * unknown name as IllegalArgumentException.
 */
package jetbrains.ocelot.ot.rpc.persistence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import jetbrains.ocelot.base.json.Json;
import jetbrains.ocelot.base.json.JsonObject;
import org.junit.Test;

public class RpcPersistentContextTest {
  private final RpcPersistentContext myContext = new RpcPersistentContext(name -> {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException(e);
    }
  }) {
  };

  /**
   * ROUND has a body, so its runtime class is an anonymous subclass of Shape; the enum set test
   * checks that both constants still come back.
   */
  private enum Shape {
    ROUND {
    },
    SQUARE
  }

  private Object roundTrip(Object value) {
    // Serializing, printing and reparsing checks that the value survives the JSON text form, not
    // just the in-memory JsonObject.
    return myContext.deserialize(Json.parse(myContext.serialize(value).toString()));
  }

  @Test
  public void valuesRoundTrip() {
    // singletonList comes back as an ArrayList, and each number keeps its boxed type (Integer 0,
    // Long 7, Double 2.5), because List.equals compares elements with equals.
    assertEquals(new ArrayList<>(Arrays.asList("a", null, 0, 7L, 2.5, true, new ArrayList<>(Arrays.asList("in")))),
        roundTrip(Arrays.asList("a", null, 0, 7L, 2.5, true, Collections.singletonList("in"))));
    assertEquals(new HashSet<>(Arrays.asList("x", 2)), roundTrip(new HashSet<>(Arrays.asList("x", 2))));
    Object days = roundTrip(EnumSet.of(TimeUnit.DAYS, TimeUnit.SECONDS));
    assertEquals(EnumSet.of(TimeUnit.DAYS, TimeUnit.SECONDS), days);
    // An empty EnumSet has no element to take the enum type from, yet it must still come back as
    // an empty set.
    assertTrue(((java.util.Set<?>) roundTrip(EnumSet.noneOf(TimeUnit.class))).isEmpty());
    assertEquals(EnumSet.of(Shape.ROUND, Shape.SQUARE), roundTrip(EnumSet.of(Shape.ROUND, Shape.SQUARE)));
    assertEquals(1.5f, roundTrip(1.5f));
    assertEquals(0f, roundTrip(0f));
    // A hand-written payload with a null value and the Void class name deserializes to null.
    assertNull(myContext.deserialize(Json.parse("{\"serializedValue\":null,\"valueClassName\":\"java.lang.Void\"}")));
    assertNull(roundTrip(null));

    JsonObject json = (JsonObject) Json.parse("{\"k\":[1,\"v\"]}");
    assertEquals(json.toString(), roundTrip(json).toString());
  }

  @Test
  public void throwableKeepsMessageCauseAndStackTrace() {
    IllegalStateException error = new IllegalStateException("outer", new IllegalArgumentException("inner"));
    IllegalStateException back = (IllegalStateException) roundTrip(error);
    assertEquals("outer", back.getMessage());
    assertEquals(IllegalArgumentException.class, back.getCause().getClass());
    assertEquals("inner", back.getCause().getMessage());
    // Frames are compared as class, method, file and line strings, so the stack trace must survive
    // element by element for both the outer throwable and its cause.
    assertArrayEquals(frames(error), frames(back));
    assertArrayEquals(frames(error.getCause()), frames(back.getCause()));
  }

  private static String[] frames(Throwable t) {
    return Arrays.stream(t.getStackTrace())
        .map(e -> e.getClassName() + "." + e.getMethodName() + "(" + e.getFileName() + ":" + e.getLineNumber() + ")")
        .toArray(String[]::new);
  }
}
