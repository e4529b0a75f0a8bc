/*
 * Base persister that writes an id as its raw getId string and reads it back through the
 * subclass's createId, with no null handling or compression.
 */
package jetbrains.ocelot.ot.model.ot.persistence.id;

import jetbrains.ocelot.base.id.BaseId;
import jetbrains.ocelot.base.persister.Persister;

public abstract class DefaultIdPersister<IdT extends BaseId> implements Persister<IdT> {
    @Override
    public IdT deserialize(String value) {
        return createId(value);
    }

    @Override
    public String serialize(IdT value) {
        // A null id throws NullPointerException here.
        return value.getId();
    }

    protected abstract IdT createId(String value);

}
