/*
 * Collects the shortcuts created during one update and hands them to a map consumer as one batch
 * when the update is committed. While an update is open, the superclass assigns and registers each
 * new shortcut and reports it to MyPersister, which records it in the shared update map.
 * startUpdate empties that map. finishUpdate either passes a copy of it to the consumer or removes
 * the recorded pairs from the dictionary again. Calls must alternate startUpdate and finishUpdate;
 * a second start or an unmatched finish throws IllegalStateException.
 */
package jetbrains.ocelot.ot.model.ot.persistence.id;

import java.util.HashMap;
import java.util.Map;

import jetbrains.ocelot.base.function.Consumer;

public class BulkUpdateIdCompressor extends SelfUpdatingIdCompressor {
    private final Map<String, String> myUpdate;
    private final Consumer<Map<String, String>> myShortcutsPersister;
    private boolean myUpdating;

    public BulkUpdateIdCompressor(Consumer<Map<String, String>> shortcutsPersister) {
        this(shortcutsPersister, new HashMap<String, String>());
    }

    public BulkUpdateIdCompressor(Map<String, String> initialIdToShortcutMap, Consumer<Map<String, String>> shortcutsPersister) {
        this(initialIdToShortcutMap, shortcutsPersister, new HashMap<String, String>());
    }

    private BulkUpdateIdCompressor(Consumer<Map<String, String>> shortcutsPersister, Map<String, String> updateMap) {
        // The same map instance goes to MyPersister and is kept as myUpdate, so pairs that the
        // superclass records while packing are the ones committed or rolled back here.
        super(new MyPersister(updateMap));
        this.myUpdate = updateMap;
        this.myShortcutsPersister = shortcutsPersister;
    }

    private BulkUpdateIdCompressor(Map<String, String> initialIdToShortcutMap, Consumer<Map<String, String>> shortcutsPersister, Map<String, String> updateMap) {
        super(initialIdToShortcutMap, new MyPersister(updateMap));
        this.myUpdate = updateMap;
        this.myShortcutsPersister = shortcutsPersister;
    }

    @Override
    public void startUpdate() {
        if (myUpdating) {
            throw new IllegalStateException("Multiple updates are not allowed");
        }
        this.myUpdating = true;
        myUpdate.clear();
    }

    @Override
    public void finishUpdate(boolean commit) {
        if (!myUpdating) {
            throw new IllegalStateException("IdCompressor is not updating");
        }
        // Cleared before the consumer or rollback runs, so the compressor leaves updating mode
        // even when either of them throws.
        myUpdating = false;
        try {
            if (commit) {
                // A copy is passed because myUpdate is cleared in the finally block; a consumer
                // that kept the map itself would otherwise see it emptied.
                myShortcutsPersister.accept(new HashMap<String, String>(myUpdate));
            } else {
                rollbackUpdate(myUpdate);
            }
        } catch (Throwable t) {
            // A failed commit also undoes the batch, so shortcuts the consumer never stored are
            // not kept in the dictionary; the error then propagates to the caller.
            rollbackUpdate(myUpdate);
            throw t;
        } finally {
            myUpdate.clear();
        }
    }

    /**
     * Removes every pair recorded in this update from both directions of the dictionary;
     * IdCompressor.remove throws if a pair is no longer registered.
     */
    private void rollbackUpdate(Map<String, String> updateData) {
        for (Map.Entry<String, String> idShortcutEntry : updateData.entrySet()) {
            remove(idShortcutEntry.getKey(), idShortcutEntry.getValue());
        }
    }

    @Override
    public boolean isUpdating() {
        return myUpdating;
    }

    private static class MyPersister implements IdShortcutPersister {

        private Map<String, String> myMap;

        MyPersister(Map<String, String> map) {
            this.myMap = map;
        }

        @Override
        public boolean persist(String id, String shortcut) {
            myMap.put(id, shortcut);
            // Always reports success, so packNew registers each new shortcut at once; whether the
            // batch is kept or undone is decided only in finishUpdate.
            return true;
        }
    }
}
