/*
 * Registers, per model kind, the persisters that turn node-model operations into JSON arrays and
 * back, each one known by its tag and operation class. Node-level persisters write the role id
 * through the id context and then recurse into the nested operation with the inner model's kind.
 * So a path of child and property changes is written as nested arrays. Each serialize returns null
 * for an operation of another class.
 */
package jetbrains.ocelot.ot.model.node.ot.persistence;

import java.util.List;

import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.ot.childOperations.persistence.AddChildOperationPersister;
import jetbrains.ocelot.ot.model.node.ot.childOperations.persistence.ChangeChildOperationPersister;
import jetbrains.ocelot.ot.model.node.ot.childOperations.persistence.RemoveChildOperationPersister;
import jetbrains.ocelot.ot.model.node.ot.childOperations.persistence.ReplaceChildOperationPersister;
import jetbrains.ocelot.ot.model.node.ot.nodeOperations.ChangePropertyOperation;
import jetbrains.ocelot.ot.model.node.ot.nodeOperations.ChildListOperation;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.persistence.ModelKind;
import jetbrains.ocelot.ot.model.ot.persistence.OperationPersistenceContext;
import jetbrains.ocelot.ot.model.ot.persistence.OperationPersister;
import jetbrains.ocelot.ot.model.ot.persistence.id.IdPersistenceContext;
import jetbrains.ocelot.ot.model.ot.primitives.value.SetValueOperation;

/**
 * Operation persisters of the node model: child-list operations (kind CHILDREN), child-list and property changes
 * of a node (NODE, tags "cl" and "cp": role and nested operation) and property values (VALUE, tag "sv": old and
 * new value).
 */
public class NodeOperationsPersistenceContext extends OperationPersistenceContext {
  public static final ModelKind<Node> NODE = new ModelKind<>("node");
  public static final ModelKind<List<Node>> CHILDREN = new ModelKind<>("children");
  public static final ModelKind<String> VALUE = new ModelKind<>("value");

  public NodeOperationsPersistenceContext(IdPersistenceContext idPersistenceContext) {
    super(idPersistenceContext);
    // Four child-list persisters are registered under CHILDREN, the kind that cl entries use for
    // their nested operation.
    add(CHILDREN, new AddChildOperationPersister());
    add(CHILDREN, new RemoveChildOperationPersister());
    add(CHILDREN, new ReplaceChildOperationPersister());
    add(CHILDREN, new ChangeChildOperationPersister());
    add(NODE, new OperationPersister<Node>() {
      @Override
      public String getTag() {
        return "cl";
      }

      @Override
      public Class<?> getOpClass() {
        return ChildListOperation.class;
      }

      @Override
      public JsonArray serialize(OperationPersistenceContext ctx, Operation<Node> op) {
        // An operation that is not a child-list operation yields null rather than an exception.
        if (!(op instanceof ChildListOperation)) {
          return null;
        }
        JsonArray result = new JsonArray();
        // Element 0 is the role id as a string and element 1 is the nested list operation
        // serialized under CHILDREN; deserialize reads them back in that order.
        result.add(ctx.serializeId(NodeIdPersistenceContext.CHILD_ID, ((ChildListOperation) op).getRole()));
        result.add(ctx.serialize(CHILDREN, ((ChildListOperation) op).getOperation()));
        return result;
      }

      @Override
      public Operation<Node> deserialize(OperationPersistenceContext ctx, JsonArray json) {
        // The role is read back through the same CHILD_ID persister, so its flags return with it.
        return new ChildListOperation(ctx.deserializeId(NodeIdPersistenceContext.CHILD_ID, json.getString(0)), ctx.deserialize(CHILDREN, json.getArray(1)));
      }
    });
    add(NODE, new OperationPersister<Node>() {
      @Override
      public String getTag() {
        return "cp";
      }

      @Override
      public Class<?> getOpClass() {
        return ChangePropertyOperation.class;
      }

      @Override
      public JsonArray serialize(OperationPersistenceContext ctx, Operation<Node> op) {
        if (!(op instanceof ChangePropertyOperation)) {
          return null;
        }
        JsonArray result = new JsonArray();
        // The same shape as cl: the property id at 0, and the nested value operation under VALUE
        // at 1.
        result.add(ctx.serializeId(NodeIdPersistenceContext.PROPERTY_ID, ((ChangePropertyOperation) op).getRole()));
        result.add(ctx.serialize(VALUE, ((ChangePropertyOperation) op).getOperation()));
        return result;
      }

      @Override
      public Operation<Node> deserialize(OperationPersistenceContext ctx, JsonArray json) {
        return new ChangePropertyOperation(ctx.deserializeId(NodeIdPersistenceContext.PROPERTY_ID, json.getString(0)), ctx.deserialize(VALUE, json.getArray(1)));
      }
    });
    add(VALUE, new OperationPersister<String>() {
      @Override
      public String getTag() {
        return "sv";
      }

      @Override
      public Class<?> getOpClass() {
        return SetValueOperation.class;
      }

      @Override
      public JsonArray serialize(OperationPersistenceContext ctx, Operation<String> op) {
        if (!(op instanceof SetValueOperation)) {
          return null;
        }
        JsonArray result = new JsonArray();
        // Old and new values are written as plain elements, e.g. a set from "a" to "b" becomes
        // ["a", "b"].
        result.add(((SetValueOperation<String>) op).getOldValue());
        result.add(((SetValueOperation<String>) op).getNewValue());
        return result;
      }

      @Override
      public Operation<String> deserialize(OperationPersistenceContext ctx, JsonArray json) {
        // Element 0 becomes the old value and element 1 the new one, so a round trip keeps the
        // direction of the set.
        return new SetValueOperation<>(json.getString(0), json.getString(1));
      }
    });
  }
}
