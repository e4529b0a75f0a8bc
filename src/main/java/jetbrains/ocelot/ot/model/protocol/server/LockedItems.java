/*
 * Keeps a set of holders for each key and treats a key as locked exactly while it has an entry:
 * lock adds a holder, and release drops one and removes the key with its last holder.
 */
package jetbrains.ocelot.ot.model.protocol.server;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keys with the holders that lock them; a key is locked while at least one holder keeps it.
 */
public class LockedItems<KeyT, HolderT> {
  private final Map<KeyT, Set<HolderT>> myItems = new HashMap<>();

  public void lock(KeyT key, HolderT holder) {
    myItems.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(holder);
  }

  public void release(KeyT key, HolderT holder) {
    Set<HolderT> holders = myItems.get(key);
    // Releasing a key that is not locked, or a holder that never locked it, leaves the map
    // unchanged.
    if (holders != null && holders.remove(holder) && holders.isEmpty()) {
      myItems.remove(key);
    }
  }

  public boolean contains(KeyT key) {
    return myItems.containsKey(key);
  }

  public boolean contains(KeyT key, HolderT holder) {
    return get(key).contains(holder);
  }

  public Collection<HolderT> get(KeyT key) {
    // A key with no holders gives an empty view, not null.
    return Collections.unmodifiableSet(myItems.getOrDefault(key, Collections.emptySet()));
  }

  public Set<KeyT> getKeySet() {
    return Collections.unmodifiableSet(myItems.keySet());
  }
}
