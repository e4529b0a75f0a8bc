/*
 * A self-updating compressor that persists each new shortcut at once through its
 * IdShortcutPersister and allows nested updates by counting them. Every public operation is
 * synchronized on the instance, so packing (which may assign a shortcut) and changes to the
 * counter are serialized across threads. The commit flag is ignored, so nothing is ever rolled
 * back.
 */
package jetbrains.ocelot.ot.model.ot.persistence.id;

import java.util.Map;

public class InstantUpdatingIdCompressor extends SelfUpdatingIdCompressor {

    /**
     * Counts startUpdate calls not yet matched by finishUpdate. New ids may be packed while it is
     * above zero; for example, start, start, finish leaves 1, so the compressor is still updating.
     */
    private int myUpdatesCount = 0;

    public InstantUpdatingIdCompressor(IdShortcutPersister consumer) {
        super(consumer);
    }

    public InstantUpdatingIdCompressor(Map<String, String> initialIdToShortcutMap, IdShortcutPersister consumer) {
        super(initialIdToShortcutMap, consumer);
    }

    @Override
    public synchronized void startUpdate() {
        myUpdatesCount++;
    }

    @Override
    public synchronized void finishUpdate() {
        // Passes commit false, but the flag is ignored, so this behaves exactly like
        // finishUpdate(true).
        finishUpdate(false);
    }

    @Override
    public synchronized void finishUpdate(boolean commit) {
        // Checked before the decrement, so an unmatched finish throws and the count never drops
        // below zero.
        assertUpdating();
        myUpdatesCount--;
    }

    private void assertUpdating() {
        if (myUpdatesCount <= 0) {
            throw new IllegalStateException("Update was not started");
        }
    }

    @Override
    public synchronized boolean isUpdating() {
        return myUpdatesCount > 0;
    }

    /**
     * Synchronized because packNew reads size() to number the next shortcut and then calls put;
     * two threads doing this at once could compute the same shortcut.
     */
    @Override
    public synchronized String pack(String id) {
        return super.pack(id);
    }

    @Override
    public synchronized String unpack(String shortcut) {
        return super.unpack(shortcut);
    }

    @Override
    public synchronized void updateWith(Map<String, String> patch) {
        super.updateWith(patch);
    }

    @Override
    public synchronized int size() {
        return super.size();
    }

    @Override
    public synchronized void clear() {
        super.clear();
    }

    @Override
    public synchronized boolean canPack(String id) {
        return super.canPack(id);
    }
}
