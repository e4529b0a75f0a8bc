/*
 * Extends the node id persistence context with one persister per entity id kind, so that operation
 * persisters can look up how to write and read each entity id by its ModelKind key. The
 * constructor hands the IdCompressor to the node context and then registers the seven entity
 * kinds. Only ENTITY_ID is wrapped in a CompressingIdPersister; the other six kinds use the shared
 * instances from EntityIdPersisters as they are.
 */
package jetbrains.ocelot.ot.model.entity.ot.persistence;

import jetbrains.ocelot.ot.model.entity.EntityChildId;
import jetbrains.ocelot.ot.model.entity.EntityConceptId;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntityModelBlobId;
import jetbrains.ocelot.ot.model.entity.EntityPropertyId;
import jetbrains.ocelot.ot.model.entity.EntityReference;
import jetbrains.ocelot.ot.model.entity.EntityReferenceId;
import jetbrains.ocelot.ot.model.node.ot.persistence.NodeIdPersistenceContext;
import jetbrains.ocelot.ot.model.ot.persistence.ModelKind;
import jetbrains.ocelot.ot.model.ot.persistence.id.CompressingIdPersister;
import jetbrains.ocelot.ot.model.ot.persistence.id.IdCompressor;

/**
 * Persisters of the entity ids, besides those of the node ids. Entity and node ids go through the
 * compressor, if there is one.
 */
public class EntityIdPersistenceContext extends NodeIdPersistenceContext {
  /**
   * The type argument of each key ties it to the id class its persister handles, so that
   * serializeId and deserializeId calls made with these keys stay typed.
   */
  public static final ModelKind<EntityId> ENTITY_ID = new ModelKind<>("entityId");
  public static final ModelKind<EntityConceptId> ENTITY_CONCEPT_ID = new ModelKind<>("entityConceptId");
  public static final ModelKind<EntityPropertyId> ENTITY_PROPERTY_ID = new ModelKind<>("entityPropertyId");
  public static final ModelKind<EntityChildId> ENTITY_CHILD_ID = new ModelKind<>("entityChildId");
  public static final ModelKind<EntityReferenceId> REFERENCE_ID = new ModelKind<>("entityReferenceId");
  public static final ModelKind<EntityModelBlobId> MODEL_BLOB_ID = new ModelKind<>("entityModelBlobId");
  public static final ModelKind<EntityReference> REFERENCE = new ModelKind<>("entityReference");

  public EntityIdPersistenceContext(IdCompressor idCompressor) {
    // The language requires the node context to be set up first, which also hands it the
    // compressor before any entity kind is registered here.
    super(idCompressor);
    // Entity ids are the only entity kind wrapped for compression; concept, property, child,
    // reference, blob and reference-set item ids are written directly by their persisters.
    add(ENTITY_ID, new CompressingIdPersister<>(EntityIdPersisters.entityIdPersister()));
    add(ENTITY_CONCEPT_ID, EntityIdPersisters.conceptIdPersister());
    add(ENTITY_PROPERTY_ID, EntityIdPersisters.propertyIdPersister());
    add(ENTITY_CHILD_ID, EntityIdPersisters.childIdPersister());
    add(REFERENCE_ID, EntityIdPersisters.referenceIdPersister());
    add(MODEL_BLOB_ID, EntityIdPersisters.modelBlobIdPersister());
    add(REFERENCE, EntityIdPersisters.entityReferencePersister());
  }
}
