/*
 * Checkpoint wraps an OT entity that stores one saved point of a document: an integer version plus
 * author id, message and timestamp strings. It can be created fresh under CONCEPT_ID or wrapped
 * around an existing entity, and PlatformFsEntityWrapperFactory takes the second route for
 * entities whose concept id matches. The full constructor first builds the entity through
 * this(ctx) and only then fills the four properties.
 */
package jetbrains.datalore.platform.services.fileSystem.ot.model;

import jetbrains.ocelot.base.observable.property.Property;
import jetbrains.ocelot.base.persister.Persisters;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityConceptId;
import jetbrains.ocelot.ot.model.entity.EntityPropertyId;
import jetbrains.ocelot.ot.model.wrapper.EntityWrapper;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

public class Checkpoint extends EntityWrapper<Checkpoints> {
    /**
     * PlatformFsEntityWrapperFactory compares an entity's concept id against this value to decide
     * that it gets a Checkpoint wrapper.
     */
    public static final EntityConceptId CONCEPT_ID = new EntityConceptId("FaQYb2gwCvY.CpUh36kaKK5", "Checkpoint");

    public static final EntityPropertyId VERSION = new EntityPropertyId("DT3r4K0tneH.BupU8U9D-tc", "Checkpoint.version");
    public static final EntityPropertyId AUTHOR_ID = new EntityPropertyId("DnNbj0wBcn4.Bv7elXPYJz4", "Checkpoint.authorId");
    public static final EntityPropertyId MESSAGE = new EntityPropertyId("D84uFwCkdPy.HoyYeJ8wau", "Checkpoint.message");
    public static final EntityPropertyId TIMESTAMP = new EntityPropertyId("CQqaQCabLWB.Eh6zNL7si0O", "Checkpoint.timestamp");

    /**
     * These initialisers run after the superclass constructor returns, so each property is
     * obtained from the wrapper as super(ctx, ...) left it; the version is persisted with the int
     * persister, the other three as strings.
     */
    private final Property<Integer> myVersion = getProperty(VERSION, Persisters.intPersister());
    private final Property<String> myAuthorId = getProperty(AUTHOR_ID, Persisters.stringPersister());
    private final Property<String> myMessage = getProperty(MESSAGE, Persisters.stringPersister());
    private final Property<String> myTimestamp = getProperty(TIMESTAMP, Persisters.stringPersister());


    public Checkpoint(WrapperContext ctx, EntityConceptId conceptId) {
        super(ctx, conceptId);
    }

    public Checkpoint(WrapperContext ctx, Entity entity) {
        super(ctx, entity);
    }

    public Checkpoint(WrapperContext ctx) {
        this(ctx, CONCEPT_ID);
    }

    /**
     * The values are stored as given, with no checks, so a null author, message or timestamp is
     * passed straight to set.
     */
    public Checkpoint(WrapperContext ctx, int version, String authorId, String message, String timestamp) {
        this(ctx);

        myMessage.set(message);
        myAuthorId.set(authorId);
        myVersion.set(version);
        myTimestamp.set(timestamp);
    }

    public Property<Integer> version() {
        return myVersion;
    }

    public Property<String> authorId() {
        return myAuthorId;
    }

    public Property<String> message() {
        return myMessage;
    }

    public Property<String> timestamp() {
        return myTimestamp;
    }

    @Override
    public String toString() {
        // The text is built from the current values via get(), so it reflects any later edits to
        // the properties.
        return "Checkpoint[" +
                "id=" + getId() +
                ", version=" + myVersion.get() +
                ", authorId=" + myAuthorId.get() +
                ", timestamp=" + myTimestamp.get() +
                ", message=" + myMessage.get() +
                '}';
    }
}
