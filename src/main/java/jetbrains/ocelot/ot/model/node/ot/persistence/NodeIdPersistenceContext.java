/*
 * Registers string persisters for the four id kinds of the node model. They are keyed by the
 * ModelKind constants that operation persisters pass to serializeId and deserializeId. Node ids go
 * through the compressor, concept ids encode their has-id flag as a prefix, child roles carry
 * flags through the role persister, and property ids are written as plain strings.
 */
package jetbrains.ocelot.ot.model.node.ot.persistence;

import java.util.Set;

import jetbrains.ocelot.base.persister.Persister;
import jetbrains.ocelot.ot.model.RoleIdFlag;
import jetbrains.ocelot.ot.model.node.NodeChildId;
import jetbrains.ocelot.ot.model.node.NodeConceptId;
import jetbrains.ocelot.ot.model.node.NodeId;
import jetbrains.ocelot.ot.model.node.NodePropertyId;
import jetbrains.ocelot.ot.model.ot.persistence.ModelKind;
import jetbrains.ocelot.ot.model.ot.persistence.id.CompressingIdPersister;
import jetbrains.ocelot.ot.model.ot.persistence.id.IdCompressor;
import jetbrains.ocelot.ot.model.ot.persistence.id.IdPersistenceContext;
import jetbrains.ocelot.ot.model.ot.persistence.id.RoleIdPersister;

/**
 * Persisters of the node ids. A node id may be null (written as ""); a concept without node ids is written with a
 * "~" prefix.
 */
public class NodeIdPersistenceContext extends IdPersistenceContext {
  public static final ModelKind<NodeId> NODE_ID = new ModelKind<>("nodeId");
  public static final ModelKind<NodeConceptId> CONCEPT_ID = new ModelKind<>("nodeConceptId");
  public static final ModelKind<NodeChildId> CHILD_ID = new ModelKind<>("nodeChildId");
  public static final ModelKind<NodePropertyId> PROPERTY_ID = new ModelKind<>("nodePropertyId");

  private static final String NO_IDS = "~";

  public NodeIdPersistenceContext(IdCompressor idCompressor) {
    super(idCompressor);
    // Only node ids are wrapped in CompressingIdPersister, so they are the only ids that pass
    // through the given compressor.
    add(NODE_ID, new CompressingIdPersister<>(new Persister<NodeId>() {
      @Override
      public NodeId deserialize(String value) {
        // Both null and the empty string read back as null, which matches serialize writing null
        // as an empty string.
        return value == null || value.isEmpty() ? null : new NodeId(value);
      }

      @Override
      public String serialize(NodeId value) {
        return value == null ? "" : value.getId();
      }
    }));
    add(CONCEPT_ID, new Persister<NodeConceptId>() {
      @Override
      public NodeConceptId deserialize(String value) {
        // e.g. "~Foo" gives concept Foo without node ids and "Foo" gives Foo with ids; serialize
        // adds the prefix back only when hasId is false.
        boolean noIds = value.startsWith(NO_IDS);
        return new NodeConceptId(noIds ? value.substring(NO_IDS.length()) : value, !noIds);
      }

      @Override
      public String serialize(NodeConceptId value) {
        return (value.hasId() ? "" : NO_IDS) + value.getId();
      }
    });
    add(CHILD_ID, new RoleIdPersister<NodeChildId>() {
      @Override
      protected NodeChildId createId(String value, Set<RoleIdFlag> flags) {
        return new NodeChildId(value, flags);
      }
    });
    add(PROPERTY_ID, new Persister<NodePropertyId>() {
      @Override
      public NodePropertyId deserialize(String value) {
        return new NodePropertyId(value);
      }

      @Override
      public String serialize(NodePropertyId value) {
        return value.getId();
      }
    });
  }
}
