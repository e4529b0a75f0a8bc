/*
 * Receives each newly assigned id and shortcut pair; returning false makes the compressor return
 * the full id and leave it unregistered.
 */
package jetbrains.ocelot.ot.model.ot.persistence.id;

public interface IdShortcutPersister {
    boolean persist(String id, String shortcut);
}
