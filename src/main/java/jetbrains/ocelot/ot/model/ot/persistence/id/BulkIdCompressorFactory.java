/*
 * Builds BulkUpdateIdCompressor instances that all hand their committed shortcut batches to the
 * one map consumer given at construction. Each compressor starts either with an empty dictionary
 * or with a supplied id-to-shortcut map.
 */
package jetbrains.ocelot.ot.model.ot.persistence.id;

import java.util.Map;

import jetbrains.ocelot.base.function.Consumer;

public class BulkIdCompressorFactory implements IdCompressorFactory<BulkUpdateIdCompressor> {
    private Consumer<Map<String, String>> myPersister;

    public BulkIdCompressorFactory(Consumer<Map<String, String>> persister) {
        myPersister = persister;
    }

    @Override
    public BulkUpdateIdCompressor create() {
        return new BulkUpdateIdCompressor(myPersister);
    }

    @Override
    public BulkUpdateIdCompressor create(Map<String, String> dict) {
        return new BulkUpdateIdCompressor(dict, myPersister);
    }
}
