/*
 * Creates compressors either empty or seeded with an existing id-to-shortcut dictionary.
 */
package jetbrains.ocelot.ot.model.ot.persistence.id;

import java.util.Map;

public interface IdCompressorFactory<TCompressor extends IdCompressor> {
    TCompressor create();

    TCompressor create(Map<String, String> dict);
}
