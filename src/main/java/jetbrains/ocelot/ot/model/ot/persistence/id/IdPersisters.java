/*
 * A static holder for shared persister instances for the common id types. Entity, node and
 * connection ids use NullableIdPersister, which maps null to an empty string and back. Entity
 * references and concept ids wrap persisters from EntityIdPersisters in Persisters.nullable. Each
 * instance is created once when the class loads and is returned by its accessor.
 */
package jetbrains.ocelot.ot.model.ot.persistence.id;

import jetbrains.ocelot.base.id.BaseId;
import jetbrains.ocelot.base.persister.Persister;
import jetbrains.ocelot.base.persister.Persisters;
import jetbrains.ocelot.ot.commons.protocol.ConnectionId;
import jetbrains.ocelot.ot.model.entity.EntityConceptId;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntityReference;
import jetbrains.ocelot.ot.model.entity.ot.persistence.EntityIdPersisters;
import jetbrains.ocelot.ot.model.node.NodeId;

public final class IdPersisters {
    /**
     * Each anonymous subclass supplies only readId; serialization and null handling come from
     * NullableIdPersister.
     */
    private static final Persister<EntityId> ENTITY_ID_PERSISTER = new NullableIdPersister<EntityId>() {
        @Override
        protected EntityId readId(String value) {
            return new EntityId(value);
        }
    };
    private static final Persister<NodeId> NODE_ID_PERSISTER = new NullableIdPersister<NodeId>() {
        @Override
        protected NodeId readId(String value) {
            return new NodeId(value);
        }
    };
    private static final Persister<ConnectionId> CONNECTION_ID_PERSISTER = new NullableIdPersister<ConnectionId>() {
        @Override
        protected ConnectionId readId(String value) {
            return new ConnectionId(value);
        }
    };

    public static Persister<NodeId> nodeIdPersister() {
        return NODE_ID_PERSISTER;
    }

    private static final Persister<EntityReference> ENTITY_REFERENCE_PERSISTER =
            Persisters.<EntityReference>nullable(EntityIdPersisters.entityReferencePersister());
    private static final Persister<EntityConceptId> ENTITY_CONCEPT_ID_PERSISTER =
            Persisters.<EntityConceptId>nullable(EntityIdPersisters.conceptIdPersister());

    public static Persister<EntityId> entityIdPersister() {
        return ENTITY_ID_PERSISTER;
    }

    public static Persister<ConnectionId> connectionIdPersister() {
        return CONNECTION_ID_PERSISTER;
    }

    public static Persister<EntityReference> entityReferencePersister() {
        return ENTITY_REFERENCE_PERSISTER;
    }

    public static Persister<EntityConceptId> entityConceptIdPersister() {
        return ENTITY_CONCEPT_ID_PERSISTER;
    }

    private IdPersisters() {
    }

    /**
     * A public base for other id types; readId is called only with a non-null, non-empty string.
     */
    public abstract static class NullableIdPersister<IdT extends BaseId> implements Persister<IdT> {
        @Override
        public IdT deserialize(String value) {
            // Null and the empty string both read as null, so serialize(null) gives "" and
            // deserialize("") gives null again.
            return value != null && !value.isEmpty() ? this.readId(value) : null;
        }

        @Override
        public String serialize(IdT value) {
            // An id whose getId is empty also serializes to "", so it reads back as null rather
            // than as an id.
            return value == null ? "" : value.getId();
        }

        protected abstract IdT readId(String value);
    }
}
