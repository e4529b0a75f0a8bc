/*
 * Keeps a two-way dictionary between full ids and short shortcut strings and translates in both
 * directions. pack and unpack answer from the dictionary first and pass unknown values to the
 * subclass's packNew and unpackNew. Subclasses change the dictionary only through put and remove,
 * which keep the two maps mirror images of each other.
 */
package jetbrains.ocelot.ot.model.ot.persistence.id;

import java.util.HashMap;
import java.util.Map;

public abstract class IdCompressor {
    /**
     * Each id maps to one shortcut and that shortcut maps back to the same id; put and remove keep
     * both maps the same size.
     */
    private final Map<String, String> myIdToShortcutMap = new HashMap<String, String>();
    private final Map<String, String> myShortcutToIdMap = new HashMap<String, String>();

    protected abstract String packNew(String id);

    protected abstract String unpackNew(String shortcut);

    public abstract void updateWith(Map<String, String> patch);

    protected IdCompressor() {}

    /**
     * Entries go through put, so an initial map in which two ids share a shortcut throws
     * IllegalStateException during construction.
     */
    protected IdCompressor(Map<String, String> initialIdToShortcutMap) {
        for (String id : initialIdToShortcutMap.keySet()) {
            put(id, initialIdToShortcutMap.get(id));
        }
    }

    public String pack(String id) {
        if (myIdToShortcutMap.containsKey(id)) {
            return myIdToShortcutMap.get(id);
        }
        return packNew(id);
    }

    protected final String getShortcut(String id) {
        return myIdToShortcutMap.get(id);
    }

    public String unpack(String shortcut) {
        if (myShortcutToIdMap.containsKey(shortcut)) {
            return myShortcutToIdMap.get(shortcut);
        }
        return unpackNew(shortcut);
    }

    /**
     * Rejects a second registration of either the id or the shortcut, so a shortcut never resolves
     * to two ids.
     */
    protected final void put(String id, String shortcut) {
        if (myIdToShortcutMap.containsKey(id)) {
            throw new IllegalStateException("Id is already registered: " + id);
        }
        if (myShortcutToIdMap.containsKey(shortcut)) {
            throw new IllegalStateException("Shortcut already used: " + shortcut);
        }
        myIdToShortcutMap.put(id, shortcut);
        myShortcutToIdMap.put(shortcut, id);
    }

    /**
     * Both the id and the shortcut must be registered, or IllegalStateException is thrown before
     * anything is removed.
     */
    protected final void remove(String id, String shortcut) {
        if (!myIdToShortcutMap.containsKey(id)) {
            throw new IllegalStateException("Id is not registered: " + id);
        }
        if (!myShortcutToIdMap.containsKey(shortcut)) {
            throw new IllegalStateException("Shortcut was not assigned: " + shortcut);
        }
        myIdToShortcutMap.remove(id);
        myShortcutToIdMap.remove(shortcut);
    }

    /**
     * SelfUpdatingIdCompressor uses this count as the number of the next shortcut to assign.
     */
    public int size() {
        return myIdToShortcutMap.size();
    }

    public void clear() {
        myIdToShortcutMap.clear();
        myShortcutToIdMap.clear();
    }

    /**
     * Reports only ids already in the dictionary; SelfUpdatingIdCompressor widens this to any id
     * while an update is open.
     */
    public boolean canPack(String id) {
        return myIdToShortcutMap.containsKey(id);
    }
}
