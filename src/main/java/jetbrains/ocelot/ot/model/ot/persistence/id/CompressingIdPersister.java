/*
 * Wraps another id persister and, once an IdCompressor is set, writes shortcuts in place of
 * serialized ids and expands shortcuts back before deserializing. Without a compressor, values
 * pass through unchanged; IdPersistenceContext.add installs the compressor.
 */
package jetbrains.ocelot.ot.model.ot.persistence.id;

import jetbrains.ocelot.base.id.BaseId;
import jetbrains.ocelot.base.persister.Persister;

public final class CompressingIdPersister<IdT extends BaseId> implements Persister<IdT> {
    private Persister<IdT> myBasePersister;
    private IdCompressor myIdCompressor;

    public CompressingIdPersister(Persister<IdT> basePersister) {
        myBasePersister = basePersister;
    }

    public void setIdCompressor(IdCompressor idCompressor) {
        myIdCompressor = idCompressor;
    }


    @Override
    public IdT deserialize(String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        }
        // Compressors derived from SelfUpdatingIdCompressor return an unknown shortcut unchanged,
        // so values that were written uncompressed still deserialize.
        if (myIdCompressor != null) {
            value = myIdCompressor.unpack(value);
        }
        return myBasePersister.deserialize(value);
    }

    @Override
    public String serialize(IdT value) {
        String serialized = baseSerialize(value);
        // canPack serializes the id a second time, so the base persister runs twice for each id
        // that is serialized.
        return canBePacked(value) ? pack(serialized) : serialized;
    }

    private String baseSerialize(IdT value) {
        return myBasePersister.serialize(value);
    }

    private String pack(String value) {
        return myIdCompressor.pack(value);
    }

    private boolean canBePacked(IdT id) {
        // Packing happens only when the compressor already knows the id or, for self-updating
        // compressors, while an update is open and a new shortcut can be assigned.
        return (myIdCompressor != null) && myIdCompressor.canPack(baseSerialize(id));
    }
}
