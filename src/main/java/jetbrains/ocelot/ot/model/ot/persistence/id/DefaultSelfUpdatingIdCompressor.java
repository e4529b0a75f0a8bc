/*
 * A bulk-update compressor whose committed batches go into an internal map rather than to outside
 * storage, so the caller can collect them with finishUpdateAndPopResult. MyConsumer merges each
 * committed copy into myIdToShortcutUpdate. The pop method commits the open update, copies that
 * map and empties it.
 */
package jetbrains.ocelot.ot.model.ot.persistence.id;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jetbrains.ocelot.base.function.Consumer;

public class DefaultSelfUpdatingIdCompressor extends BulkUpdateIdCompressor {

    private final Map<String, String> myIdToShortcutUpdate;

    public DefaultSelfUpdatingIdCompressor() {
        // The IdCompressor constructor only reads the initial map and never writes to it, so an
        // immutable empty map is enough here.
        this(Collections.<String, String>emptyMap());
    }

    public DefaultSelfUpdatingIdCompressor(Map<String, String> initialIdToShortcutMap) {
        this(new HashMap<String, String>(), initialIdToShortcutMap);
    }

    private DefaultSelfUpdatingIdCompressor(Map<String, String> updateMap, Map<String, String> initialIdToShortcutMap) {
        super(initialIdToShortcutMap, new MyConsumer(updateMap));
        myIdToShortcutUpdate = updateMap;
    }

    @Deprecated
    public Map<String, String> finishUpdateAndPopResult() {
        if (!isUpdating()) {
            throw new IllegalStateException("Attempt to get update from non-updating compressor");
        }
        finishUpdate(true);
        // The map is copied before it is cleared so that the returned map stays intact. Pairs from
        // earlier commits made through plain finishUpdate are included too, because MyConsumer
        // only ever adds.
        Map<String, String> changes = new HashMap<String,String>(myIdToShortcutUpdate);
        myIdToShortcutUpdate.clear();
        return changes;
    }

    private static class MyConsumer implements Consumer<Map<String, String>> {

        private Map<String, String> myMap;

        private MyConsumer(Map<String, String> map) {
            this.myMap = map;
        }


        @Override
        public void accept(Map<String, String> value) {
            myMap.putAll(value);
        }
    }
}
