/*
 * Holds one shared persister per entity id type and hands them out through static getters, so
 * every caller reuses the same instances. Plain ids go through DefaultIdPersister and role ids
 * through RoleIdPersister. Each subclass of these only says which id class to build from the
 * parsed string, and from the flags for role ids. The EntityReference persister is written by hand
 * and packs two ids into one string.
 */
package jetbrains.ocelot.ot.model.entity.ot.persistence;

import java.util.Set;

import jetbrains.ocelot.base.persister.Persister;
import jetbrains.ocelot.ot.model.RoleIdFlag;
import jetbrains.ocelot.ot.model.entity.EntityChildId;
import jetbrains.ocelot.ot.model.entity.EntityConceptId;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntityModelBlobId;
import jetbrains.ocelot.ot.model.entity.EntityPropertyId;
import jetbrains.ocelot.ot.model.entity.EntityReference;
import jetbrains.ocelot.ot.model.entity.EntityReferenceId;
import jetbrains.ocelot.ot.model.ot.persistence.id.DefaultIdPersister;
import jetbrains.ocelot.ot.model.ot.persistence.id.RoleIdPersister;

/**
 * Shared persisters for the entity ids. Names are not written, and roles carry their flags as a
 * prefix. A reference is written as its root id alone when it points at the root, and otherwise as
 * the length of the root id, a colon, the root id and the entity id.
 */
public final class EntityIdPersisters {
  /**
   * Each anonymous subclass only supplies the id constructor; turning ids into strings and back is
   * left to the base class.
   */
  private static final Persister<EntityId> ENTITY_ID = new DefaultIdPersister<EntityId>() {
    @Override
    protected EntityId createId(String value) {
      return new EntityId(value);
    }
  };
  private static final Persister<EntityConceptId> CONCEPT_ID = new DefaultIdPersister<EntityConceptId>() {
    @Override
    protected EntityConceptId createId(String value) {
      return new EntityConceptId(value);
    }
  };
  private static final Persister<EntityPropertyId> PROPERTY_ID = new DefaultIdPersister<EntityPropertyId>() {
    @Override
    protected EntityPropertyId createId(String value) {
      return new EntityPropertyId(value);
    }
  };
  private static final Persister<EntityModelBlobId> MODEL_BLOB_ID = new DefaultIdPersister<EntityModelBlobId>() {
    @Override
    protected EntityModelBlobId createId(String value) {
      return new EntityModelBlobId(value);
    }
  };
  /**
   * Role ids are also built with the flag set that RoleIdPersister parses, and the flags are
   * passed on to the new id.
   */
  private static final Persister<EntityChildId> CHILD_ID = new RoleIdPersister<EntityChildId>() {
    @Override
    protected EntityChildId createId(String value, Set<RoleIdFlag> flags) {
      return new EntityChildId(value, flags);
    }
  };
  private static final Persister<EntityReferenceId> REFERENCE_ID = new RoleIdPersister<EntityReferenceId>() {
    @Override
    protected EntityReferenceId createId(String value, Set<RoleIdFlag> flags) {
      return new EntityReferenceId(value, flags);
    }
  };
  private static final Persister<EntityReference> REFERENCE = new Persister<EntityReference>() {
    @Override
    public EntityReference deserialize(String value) {
      // Only the first colon counts. The length prefix is made of digits only, so the first colon
      // always ends it, even when the root id itself contains colons.
      int colon = value.indexOf(':');
      // With no colon, the value is the short form written for a reference to its own root, so the
      // single-argument EntityReference constructor is used.
      if (colon < 0) {
        return new EntityReference(new EntityId(value));
      }
      // Example: for "3:abcxyz" the colon is at 1 and the prefix is 3, so end = 1 + 1 + 3 = 5, the
      // root id is "abc" and the entity id is "xyz". A prefix that is not a number throws
      // NumberFormatException.
      int end = colon + 1 + Integer.parseInt(value.substring(0, colon));
      return new EntityReference(new EntityId(value.substring(colon + 1, end)), new EntityId(value.substring(end)));
    }

    @Override
    public String serialize(EntityReference value) {
      String root = value.getRootId().getId();
      // The short form is used only when the root id has no colon; otherwise deserialize would
      // read it as the long form. Example: a root "a:b" pointing at itself is written "3:a:ba:b",
      // which reads back as root "a:b" and entity "a:b".
      if (value.getRootId().equals(value.getEntityId()) && root.indexOf(':') < 0) {
        return root;
      }
      return root.length() + ":" + root + value.getEntityId().getId();
    }
  };

  public static Persister<EntityId> entityIdPersister() {
    return ENTITY_ID;
  }

  public static Persister<EntityConceptId> conceptIdPersister() {
    return CONCEPT_ID;
  }

  public static Persister<EntityPropertyId> propertyIdPersister() {
    return PROPERTY_ID;
  }

  public static Persister<EntityModelBlobId> modelBlobIdPersister() {
    return MODEL_BLOB_ID;
  }

  public static Persister<EntityChildId> childIdPersister() {
    return CHILD_ID;
  }

  public static Persister<EntityReferenceId> referenceIdPersister() {
    return REFERENCE_ID;
  }

  public static Persister<EntityReference> entityReferencePersister() {
    return REFERENCE;
  }

  /**
   * Not to be instantiated; access is through the static getters only.
   */
  private EntityIdPersisters() {
  }
}
