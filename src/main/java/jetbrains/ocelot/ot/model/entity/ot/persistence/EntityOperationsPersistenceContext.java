/*
 * Registers, per model kind, one Simple persister for each entity-model operation class, pairing a
 * short tag with a writer that fills a JSON array and a reader that rebuilds the operation from
 * it. Writers turn ids into strings through the id context. They nest sub-operations by
 * serializing them under the kind of model they act on (ENTITY, VALUE, REFERENCES, CHILD_SET,
 * MODEL, NODE), so each reader must take the same positions in the same order. Whole roots and
 * models are written as an assembly operation built from their tree. They are rebuilt by running
 * that assembly on a fresh root made from the stored concept and id.
 */
package jetbrains.ocelot.ot.model.entity.ot.persistence;

import java.util.Set;

import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntityReference;
import jetbrains.ocelot.ot.model.entity.EntitySet;
import jetbrains.ocelot.ot.model.entity.ot.EntityAssemblyOperationBuilder;
import jetbrains.ocelot.ot.model.entity.ot.childSet.AddChildOperation;
import jetbrains.ocelot.ot.model.entity.ot.childSet.ChangeChildOperation;
import jetbrains.ocelot.ot.model.entity.ot.childSet.ChildSetItemOperation;
import jetbrains.ocelot.ot.model.entity.ot.childSet.RemoveChildOperation;
import jetbrains.ocelot.ot.model.entity.ot.context.AddRootOperation;
import jetbrains.ocelot.ot.model.entity.ot.context.BuildRootOperation;
import jetbrains.ocelot.ot.model.entity.ot.context.ChangeRootEntityOperation;
import jetbrains.ocelot.ot.model.entity.ot.context.RemoveRootOperation;
import jetbrains.ocelot.ot.model.entity.ot.context.RootItemOperation;
import jetbrains.ocelot.ot.model.entity.ot.entity.ChildSetOperation;
import jetbrains.ocelot.ot.model.entity.ot.entity.SetPropertyOperation;
import jetbrains.ocelot.ot.model.entity.ot.entity.SetReferenceOperation;
import jetbrains.ocelot.ot.model.entity.ot.modelBlob.ChangeModelBlobOperation;
import jetbrains.ocelot.ot.model.entity.ot.move.MoveOperation;
import jetbrains.ocelot.ot.model.node.Model;
import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.ot.ChangeRootNodeOperation;
import jetbrains.ocelot.ot.model.node.ot.NodeAssemblyOperationBuilder;
import jetbrains.ocelot.ot.model.node.ot.SetModelOperation;
import jetbrains.ocelot.ot.model.node.ot.persistence.NodeIdPersistenceContext;
import jetbrains.ocelot.ot.model.node.ot.persistence.NodeOperationsPersistenceContext;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.persistence.ModelKind;
import jetbrains.ocelot.ot.model.ot.persistence.OperationPersistenceContext;
import jetbrains.ocelot.ot.model.ot.persistence.OperationPersister;
import jetbrains.ocelot.ot.model.ot.persistence.id.IdPersistenceContext;
import jetbrains.ocelot.ot.model.ot.primitives.set.AddToSetOperation;
import jetbrains.ocelot.ot.model.ot.primitives.set.ChangeSetOperation;
import jetbrains.ocelot.ot.model.ot.primitives.set.RemoveFromSetOperation;

/**
 * Operation persisters of the entity model, besides those of the node model; the id context must
 * know the entity ids ({@link EntityIdPersistenceContext}). Layouts by tag:
 * CONTEXT "ar"/"rr" [root, concept], "br" [root, concept, assembly], "cr" [root, op],
 * "mv" [root, entity, old parent, new parent, role]; ENTITY "sp" [property, op], "sr" [reference,
 * op], "cs" [role, op], "cm" [blob, op]; CHILD_SET "a"/"r" [concept, id, single], "cc" [id, op];
 * REFERENCES "as"/"rs" [reference, single]; MODEL "sm" [old, new], a model written as [] for none
 * or [concept, node id, assembly], and "crn" [op].
 */
public class EntityOperationsPersistenceContext extends NodeOperationsPersistenceContext {
  /**
   * These kinds are keyed by the model type the operations apply to. Nested operations are
   * serialized under these keys; for example, the child operation inside "cc" goes through ENTITY.
   */
  public static final ModelKind<EntityContext> CONTEXT = new ModelKind<>("entityContext");
  public static final ModelKind<Entity> ENTITY = new ModelKind<>("entity");
  public static final ModelKind<EntitySet> CHILD_SET = new ModelKind<>("childSet");
  public static final ModelKind<Set<EntityReference>> REFERENCES = new ModelKind<>("references");
  public static final ModelKind<Model> MODEL = new ModelKind<>("model");

  public EntityOperationsPersistenceContext(IdPersistenceContext idPersistenceContext) {
    // Every serializeId and deserializeId call below relies on this id context having persisters
    // for the EntityIdPersistenceContext kinds.
    super(idPersistenceContext);
    // Add root and remove root share writeRoot, so their arrays have the same shape and only the
    // tag tells them apart. Readers take the root id at index 0 and the concept at index 1.
    add(CONTEXT, new Simple<EntityContext, AddRootOperation>("ar", AddRootOperation.class, (c, op, r) -> writeRoot(c, op, r),
        (c, j) -> new AddRootOperation(c.deserializeId(EntityIdPersistenceContext.ENTITY_ID, j.getString(0)), c.deserializeId(EntityIdPersistenceContext.ENTITY_CONCEPT_ID, j.getString(1)))));
    add(CONTEXT, new Simple<EntityContext, RemoveRootOperation>("rr", RemoveRootOperation.class, (c, op, r) -> writeRoot(c, op, r),
        (c, j) -> new RemoveRootOperation(c.deserializeId(EntityIdPersistenceContext.ENTITY_ID, j.getString(0)), c.deserializeId(EntityIdPersistenceContext.ENTITY_CONCEPT_ID, j.getString(1)))));
    // A built root is stored as its id, its concept and the EntityAssemblyOperationBuilder result,
    // serialized as an ENTITY operation.
    add(CONTEXT, new Simple<EntityContext, BuildRootOperation>("br", BuildRootOperation.class, (c, op, r) -> {
      r.add(c.serializeId(EntityIdPersistenceContext.ENTITY_ID, op.getRootId()));
      r.add(c.serializeId(EntityIdPersistenceContext.ENTITY_CONCEPT_ID, op.getRoot().getConceptId()));
      r.add(c.serialize(ENTITY, new EntityAssemblyOperationBuilder(op.getRoot()).build()));
    }, (c, j) -> {
      // The Entity constructor takes the concept first, which is read from index 1, while the id
      // is read from index 0.
      Entity root = new Entity(c.deserializeId(EntityIdPersistenceContext.ENTITY_CONCEPT_ID, j.getString(1)), c.deserializeId(EntityIdPersistenceContext.ENTITY_ID, j.getString(0)));
      // Replaying the assembly on the bare root rebuilds its tree, and the operation receives the
      // result of execute.
      return new BuildRootOperation(c.deserialize(ENTITY, j.getArray(2)).execute(root));
    }));
    add(CONTEXT, new Simple<EntityContext, ChangeRootEntityOperation>("cr", ChangeRootEntityOperation.class, (c, op, r) -> {
      // Here getRole yields the root's EntityId, so it is written with the ENTITY_ID persister
      // rather than a role persister.
      r.add(c.serializeId(EntityIdPersistenceContext.ENTITY_ID, op.getRole()));
      r.add(c.serialize(ENTITY, op.getOperation()));
    }, (c, j) -> new ChangeRootEntityOperation(c.deserializeId(EntityIdPersistenceContext.ENTITY_ID, j.getString(0)), c.deserialize(ENTITY, j.getArray(1)))));
    add(CONTEXT, new Simple<EntityContext, MoveOperation>("mv", MoveOperation.class, (c, op, r) -> {
      // The four ids go in this fixed order to match indices 0 to 3 in the reader; the child role
      // comes last, at index 4.
      for (EntityId id : new EntityId[] {op.getRootId(), op.getEntityId(), op.getOldParentId(), op.getNewParentId()}) {
        r.add(c.serializeId(EntityIdPersistenceContext.ENTITY_ID, id));
      }
      r.add(c.serializeId(EntityIdPersistenceContext.ENTITY_CHILD_ID, op.getRole()));
    }, (c, j) -> new MoveOperation(c.deserializeId(EntityIdPersistenceContext.ENTITY_ID, j.getString(0)), c.deserializeId(EntityIdPersistenceContext.ENTITY_ID, j.getString(1)),
        c.deserializeId(EntityIdPersistenceContext.ENTITY_ID, j.getString(2)), c.deserializeId(EntityIdPersistenceContext.ENTITY_ID, j.getString(3)),
        c.deserializeId(EntityIdPersistenceContext.ENTITY_CHILD_ID, j.getString(4)))));

    // Each entity operation wraps an operation on one feature: the feature's role id comes first,
    // then the nested operation under the kind of that feature's value.
    add(ENTITY, new Simple<Entity, SetPropertyOperation>("sp", SetPropertyOperation.class, (c, op, r) -> {
      r.add(c.serializeId(EntityIdPersistenceContext.ENTITY_PROPERTY_ID, op.getRole()));
      r.add(c.serialize(VALUE, op.getOperation()));
    }, (c, j) -> new SetPropertyOperation(c.deserializeId(EntityIdPersistenceContext.ENTITY_PROPERTY_ID, j.getString(0)), c.deserialize(VALUE, j.getArray(1)))));
    add(ENTITY, new Simple<Entity, SetReferenceOperation>("sr", SetReferenceOperation.class, (c, op, r) -> {
      r.add(c.serializeId(EntityIdPersistenceContext.REFERENCE_ID, op.getRole()));
      r.add(c.serialize(REFERENCES, op.getOperation()));
    }, (c, j) -> new SetReferenceOperation(c.deserializeId(EntityIdPersistenceContext.REFERENCE_ID, j.getString(0)), c.deserialize(REFERENCES, j.getArray(1)))));
    add(ENTITY, new Simple<Entity, ChildSetOperation>("cs", ChildSetOperation.class, (c, op, r) -> {
      r.add(c.serializeId(EntityIdPersistenceContext.ENTITY_CHILD_ID, op.getRole()));
      r.add(c.serialize(CHILD_SET, op.getOperation()));
    }, (c, j) -> new ChildSetOperation(c.deserializeId(EntityIdPersistenceContext.ENTITY_CHILD_ID, j.getString(0)), c.deserialize(CHILD_SET, j.getArray(1)))));
    add(ENTITY, new Simple<Entity, ChangeModelBlobOperation>("cm", ChangeModelBlobOperation.class, (c, op, r) -> {
      r.add(c.serializeId(EntityIdPersistenceContext.MODEL_BLOB_ID, op.getRole()));
      // A model blob's change is nested under MODEL, so the "sm" and "crn" persisters below handle
      // its inner operation.
      r.add(c.serialize(MODEL, op.getOperation()));
    }, (c, j) -> new ChangeModelBlobOperation(c.deserializeId(EntityIdPersistenceContext.MODEL_BLOB_ID, j.getString(0)), c.deserialize(MODEL, j.getArray(1)))));

    // Child additions and removals share writeChild: the concept is at index 0, the entity id at
    // index 1 and the single-role flag, as a JSON boolean, at index 2.
    add(CHILD_SET, new Simple<EntitySet, AddChildOperation>("a", AddChildOperation.class, (c, op, r) -> writeChild(c, op, r),
        (c, j) -> new AddChildOperation(c.deserializeId(EntityIdPersistenceContext.ENTITY_CONCEPT_ID, j.getString(0)), c.deserializeId(EntityIdPersistenceContext.ENTITY_ID, j.getString(1)), j.getBoolean(2))));
    add(CHILD_SET, new Simple<EntitySet, RemoveChildOperation>("r", RemoveChildOperation.class, (c, op, r) -> writeChild(c, op, r),
        (c, j) -> new RemoveChildOperation(c.deserializeId(EntityIdPersistenceContext.ENTITY_CONCEPT_ID, j.getString(0)), c.deserializeId(EntityIdPersistenceContext.ENTITY_ID, j.getString(1)), j.getBoolean(2))));
    // In "cc", getRole yields the child's EntityId, not a role id, so it is written with
    // ENTITY_ID.
    add(CHILD_SET, new Simple<EntitySet, ChangeChildOperation>("cc", ChangeChildOperation.class, (c, op, r) -> {
      r.add(c.serializeId(EntityIdPersistenceContext.ENTITY_ID, op.getRole()));
      r.add(c.serialize(ENTITY, op.getOperation()));
    }, (c, j) -> new ChangeChildOperation(c.deserializeId(EntityIdPersistenceContext.ENTITY_ID, j.getString(0)), c.deserialize(ENTITY, j.getArray(1)))));

    // Reference-set items are written whole with the REFERENCE persister, so the short and long
    // forms of EntityIdPersisters apply. The raw AddToSetOperation class is the key because
    // generic arguments are erased at run time.
    add(REFERENCES, new Simple<Set<EntityReference>, AddToSetOperation>("as", AddToSetOperation.class, (c, op, r) -> writeRef(c, op, r),
        (c, j) -> new AddToSetOperation<>(c.deserializeId(EntityIdPersistenceContext.REFERENCE, j.getString(0)), j.getBoolean(1))));
    add(REFERENCES, new Simple<Set<EntityReference>, RemoveFromSetOperation>("rs", RemoveFromSetOperation.class, (c, op, r) -> writeRef(c, op, r),
        (c, j) -> new RemoveFromSetOperation<>(c.deserializeId(EntityIdPersistenceContext.REFERENCE, j.getString(0)), j.getBoolean(1))));

    // Both the old and the new model are written; either one may be null, which is written as an
    // empty array.
    add(MODEL, new Simple<Model, SetModelOperation>("sm", SetModelOperation.class, (c, op, r) -> {
      r.add(writeModel(c, op.getOldModel()));
      r.add(writeModel(c, op.getNewModel()));
    }, (c, j) -> new SetModelOperation(readModel(c, j.getArray(0)), readModel(c, j.getArray(1)))));
    // A change of the root node nests a single operation under the inherited NODE kind at index 0.
    add(MODEL, new Simple<Model, ChangeRootNodeOperation>("crn", ChangeRootNodeOperation.class, (c, op, r) -> r.add(c.serialize(NODE, op.getOperation())),
        (c, j) -> new ChangeRootNodeOperation(c.deserialize(NODE, j.getArray(0)))));
  }

  /**
   * RootItemOperation is the common type that lets add root and remove root share this writer.
   */
  private static void writeRoot(OperationPersistenceContext c, RootItemOperation op, JsonArray r) {
    r.add(c.serializeId(EntityIdPersistenceContext.ENTITY_ID, op.getRootId()));
    r.add(c.serializeId(EntityIdPersistenceContext.ENTITY_CONCEPT_ID, op.getConceptId()));
  }

  private static void writeChild(OperationPersistenceContext c, ChildSetItemOperation op, JsonArray r) {
    r.add(c.serializeId(EntityIdPersistenceContext.ENTITY_CONCEPT_ID, op.getConceptId()));
    r.add(c.serializeId(EntityIdPersistenceContext.ENTITY_ID, op.getId()));
    // The flag is added as a plain boolean rather than through a persister, which is why readers
    // use getBoolean.
    r.add(op.isSingleRole());
  }

  /**
   * The cast is unchecked: operations under REFERENCES work on sets of EntityReference, so the
   * item is taken to be a reference.
   */
  @SuppressWarnings("unchecked")
  private static void writeRef(OperationPersistenceContext c, ChangeSetOperation<?> op, JsonArray r) {
    r.add(c.serializeId(EntityIdPersistenceContext.REFERENCE, ((ChangeSetOperation<EntityReference>) op).getItem()));
    r.add(op.isSingleRole());
  }

  /**
   * An absent model becomes an empty array. A present model becomes its root's concept, the root's
   * node id and the NODE assembly built from the root, which is the shape readModel expects.
   */
  private static JsonArray writeModel(OperationPersistenceContext c, Model model) {
    JsonArray result = new JsonArray();
    if (model != null) {
      Node root = model.getRootNode();
      result.add(c.serializeId(NodeIdPersistenceContext.CONCEPT_ID, root.getConceptId()));
      result.add(c.serializeId(NodeIdPersistenceContext.NODE_ID, root.getId()));
      result.add(c.serialize(NODE, new NodeAssemblyOperationBuilder(root).build()));
    }
    return result;
  }

  private static Model readModel(OperationPersistenceContext c, JsonArray json) {
    // An empty array stands for no model, so null is returned; any other array is read as three
    // entries.
    if (json.size() == 0) return null;
    Node root = new Node(c.deserializeId(NodeIdPersistenceContext.CONCEPT_ID, json.getString(0)), c.deserializeId(NodeIdPersistenceContext.NODE_ID, json.getString(1)));
    // The assembly runs on a new root that has only a concept and an id. The Model constructor
    // then attaches that root, and it throws if the node is already attached.
    return new Model(c.deserialize(NODE, json.getArray(2)).execute(root));
  }

  /**
   * A Writer appends an operation's fields to the given array in order; a Reader builds the
   * operation back from such an array.
   */
  private interface Writer<OpT> {
    void write(OperationPersistenceContext ctx, OpT op, JsonArray result);
  }

  private interface Reader<ModelT> {
    Operation<ModelT> read(OperationPersistenceContext ctx, JsonArray json);
  }

  /**
   * A persister of one operation class made of a writer and a reader.
   */
  private static class Simple<ModelT, OpT> implements OperationPersister<ModelT> {
    /**
     * getTag and getOpClass expose the tag and the class that identify this persister.
     */
    private final String myTag;
    private final Class<OpT> myClass;
    private final Writer<OpT> myWriter;
    private final Reader<ModelT> myReader;

    Simple(String tag, Class<OpT> opClass, Writer<OpT> writer, Reader<ModelT> reader) {
      myTag = tag;
      myClass = opClass;
      myWriter = writer;
      myReader = reader;
    }

    @Override
    public String getTag() {
      return myTag;
    }

    @Override
    public Class<?> getOpClass() {
      return myClass;
    }

    @Override
    public JsonArray serialize(OperationPersistenceContext ctx, Operation<ModelT> op) {
      // The class must match exactly, so subclasses of the operation class are not written here;
      // in that case null is returned instead of an array.
      if (op.getClass() != myClass) return null;
      JsonArray result = new JsonArray();
      // The cast cannot fail at this point, because the class check above has already passed.
      myWriter.write(ctx, myClass.cast(op), result);
      return result;
    }

    @Override
    public Operation<ModelT> deserialize(OperationPersistenceContext ctx, JsonArray json) {
      // The reader receives the array without any check, so it relies on the layout its writer
      // produced.
      return myReader.read(ctx, json);
    }
  }
}
