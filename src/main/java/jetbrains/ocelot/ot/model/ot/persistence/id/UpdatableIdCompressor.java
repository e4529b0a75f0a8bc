package jetbrains.ocelot.ot.model.ot.persistence.id;

import java.util.Map;

/**
 * Server-side dictionary that learns shortcuts only from patches sent by the other side; unknown
 * ids and shortcuts pass through unchanged.
 */
public class UpdatableIdCompressor extends IdCompressor {
    /**
     * An id without a shortcut is written as itself; shortcuts come only from updateWith.
     */
    @Override
    protected String packNew(String id) {
        return id;
    }

    @Override
    protected String unpackNew(String shortcut) {
        return shortcut;
    }

    @Override
    public void updateWith(Map<String, String> patch) {
        for (Map.Entry<String, String> entry : patch.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }
}
