/*
 * Wraps a LinkedHashMap so that iteration follows first insertion; putting an existing key
 * replaces its value but keeps its place. entrySet copies each pair into an Entry, so the list it
 * returns does not change on later puts.
 */
package jetbrains.ocelot.base.collect;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A map that keeps its keys in the order they were first put.
 */
public final class ListMap<KeyT, ValueT> {
  private final Map<KeyT, ValueT> myMap = new LinkedHashMap<>();

  public boolean containsKey(KeyT key) {
    return myMap.containsKey(key);
  }

  /**
   * Returns the previous value, or null if the key was absent or was mapped to null.
   */
  public ValueT put(KeyT key, ValueT value) {
    return myMap.put(key, value);
  }

  public ValueT get(KeyT key) {
    return myMap.get(key);
  }

  /**
   * A copy of the entries, in order.
   */
  public List<Entry> entrySet() {
    List<Entry> result = new ArrayList<>(myMap.size());
    for (Map.Entry<KeyT, ValueT> entry : myMap.entrySet()) {
      result.add(new Entry(entry.getKey(), entry.getValue()));
    }
    return result;
  }

  public final class Entry {
    private final KeyT myKey;
    private final ValueT myValue;

    private Entry(KeyT key, ValueT value) {
      myKey = key;
      myValue = value;
    }

    public KeyT key() {
      return myKey;
    }

    public ValueT value() {
      return myValue;
    }
  }
}
