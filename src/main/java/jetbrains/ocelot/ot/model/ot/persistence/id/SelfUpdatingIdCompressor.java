/*
 * A compressor that makes up shortcuts itself. An unknown id gets the next number in
 * ShortcutConverter notation and is offered to the IdShortcutPersister; it is registered only if
 * the persister accepts it. New shortcuts may be created only between startUpdate and
 * finishUpdate, whose bookkeeping subclasses supply. Unknown shortcuts unpack to themselves, and
 * outside patches are refused.
 */
package jetbrains.ocelot.ot.model.ot.persistence.id;

import java.util.Map;

public abstract class SelfUpdatingIdCompressor extends IdCompressor {

    private final ShortcutConverter myConverter = new ShortcutConverter();
    private final IdShortcutPersister myPersister;

    SelfUpdatingIdCompressor(IdShortcutPersister consumer) {
        this.myPersister = consumer;
    }

    SelfUpdatingIdCompressor(Map<String, String> initialIdToShortcutMap, IdShortcutPersister callback) {
        super(initialIdToShortcutMap);
        this.myPersister = callback;
    }

    @Override
    protected String packNew(String id) {
        String shortcut = getShortcut(id);
        if (shortcut != null) {
            return shortcut;
        }
        // Outside an update, an unknown id throws instead of quietly growing the dictionary.
        if (!isUpdating()) {
            throw new IllegalStateException("Attempt to modify id dictionary without collecting changes");
        }
        // The dictionary size gives the next number: with 10 ids registered the new shortcut is
        // "A", and with 62 it is "10".
        shortcut = myConverter.intToShortcut(size());
        boolean result = myPersister.persist(id, shortcut);
        // When the persister declines, the id is returned unpacked and is not registered, so the
        // next pack of the same id asks the persister again.
        if (!result) {
            return id;
        }
        put(id, shortcut);
        return shortcut;
    }

    @Override
    protected String unpackNew(String shortcut) {
        // A shortcut missing from the dictionary is taken to be an uncompressed id and returned as
        // given.
        return shortcut;
    }

    @Override
    public void updateWith(Map<String, String> patch) {
        throw new IllegalStateException("Attempt to update non-updatable id compressor");
    }

    abstract boolean isUpdating();

    public void finishUpdate() {
        finishUpdate(true);
    }

    public abstract void finishUpdate(boolean commit);

    public abstract void startUpdate();


    @Override
    public boolean canPack(String id) {
        // While updating, any id can be packed, since packNew will assign it a shortcut.
        return isUpdating() || super.canPack(id);
    }
}
