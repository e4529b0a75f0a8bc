/*
 * Builds a JSON persister for lists from a persister for their items.
 */
package jetbrains.datalore.base.json.persister;

import java.util.ArrayList;
import java.util.List;

import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.base.json.JsonValue;

public final class CollectionPersisters {
  /**
   * A list as a JSON array of its items.
   */
  public static <T> JsonPersister<List<T>> listJsonPersister(final JsonPersister<T> itemPersister) {
    return new JsonPersister<List<T>>() {
      @Override
      public JsonValue toJson(List<T> value) {
        JsonArray result = new JsonArray();
        for (T item : value) {
          result.add(itemPersister.toJson(item));
        }
        return result;
      }

      @Override
      public List<T> fromJson(JsonValue value) {
        List<T> result = new ArrayList<>();
        // The value must be a JsonArray. Items are read in array order, so a list round-trips with
        // its order kept, and an empty array gives an empty list.
        for (JsonValue item : (JsonArray) value) {
          result.add(itemPersister.fromJson(item));
        }
        return result;
      }
    };
  }

  private CollectionPersisters() {
  }
}
