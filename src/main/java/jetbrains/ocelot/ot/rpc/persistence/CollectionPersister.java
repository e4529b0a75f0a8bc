/*
 * Persists a collection as one flat JSON array of class name and value pairs, handing each element
 * to RpcPersister under its runtime class, so elements of mixed types are allowed. Subclasses
 * choose the concrete collection type through create.
 */
package jetbrains.ocelot.ot.rpc.persistence;

import java.util.Collection;

import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.base.persister.Persister;

abstract class CollectionPersister<ItemT, CollectionT extends Collection<ItemT>> implements Persister<CollectionT> {
  private final Persister<JsonArray> myJsonArrayPersister = new JsonValuePersister<JsonArray>();
  private final RpcPersister myRpcPersister;

  CollectionPersister(RpcPersister rpcPersister) {
    myRpcPersister = rpcPersister;
  }

  protected abstract CollectionT create();

  @SuppressWarnings("unchecked")
  public CollectionT deserialize(String value) {
    JsonArray json = myJsonArrayPersister.deserialize(value);
    CollectionT result = create();
    // Steps by two over the pairs; an empty class name marks a null element and its value slot is
    // skipped. For example a String s followed by null gives ["java.lang.String", serialized s,
    // "", ""].
    for (int i = 0; i < json.size(); i += 2) {
      String className = json.getString(i);
      if (className.isEmpty()) {
        result.add(null);
      } else {
        String itemValue = json.getString(i + 1);
        ItemT item = (ItemT)myRpcPersister.deserialize(className, itemValue);
        result.add(item);
      }
    }
    return result;
  }

  public String serialize(CollectionT value) {
    JsonArray json = new JsonArray();
    for (Object o : value) {
      if (o == null) {
        json.add("");
        json.add("");
        continue;
      }
      String className = o.getClass().getName();
      json.add(className);
      json.add(myRpcPersister.serialize(className, o));
    }
    return myJsonArrayPersister.serialize(json);
  }
}
