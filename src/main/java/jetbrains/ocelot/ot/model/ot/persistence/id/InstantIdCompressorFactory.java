/*
 * Builds InstantUpdatingIdCompressor instances that all report new shortcuts to the one
 * IdShortcutPersister given here. Each starts either with an empty dictionary or with a supplied
 * map.
 */
package jetbrains.ocelot.ot.model.ot.persistence.id;

import java.util.Map;

public class InstantIdCompressorFactory implements IdCompressorFactory<InstantUpdatingIdCompressor> {
    private IdShortcutPersister myPersister;

    public InstantIdCompressorFactory(IdShortcutPersister persister) {
        myPersister = persister;
    }

    @Override
    public InstantUpdatingIdCompressor create() {
        return new InstantUpdatingIdCompressor(myPersister);
    }

    @Override
    public InstantUpdatingIdCompressor create(Map<String, String> dict) {
        return new InstantUpdatingIdCompressor(dict, myPersister);
    }
}
