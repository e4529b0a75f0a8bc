/*
 * Base for output nodes in the node model, each tied to the input it came from. The input's NodeId
 * is stored on the underlying node as a serialized string property and read back through the same
 * id persister, so getSourceId returns what the second constructor wrote.
 */
package jetbrains.datalore.platform.services.blockOutputModel;

import jetbrains.datalore.platform.services.inputOutputEditor.model.Output;
import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeConceptId;
import jetbrains.ocelot.ot.model.node.NodeId;
import jetbrains.ocelot.ot.model.node.NodePropertyId;
import jetbrains.ocelot.ot.model.ot.persistence.id.IdPersisters;
import jetbrains.ocelot.ot.model.wrapper.NodeWrapper;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

public abstract class BlockOutput extends NodeWrapper<NodeWrapper<?>> implements Output {
  public static final NodePropertyId INPUT_ID = new NodePropertyId("F9dtl-NgDEF.CAv--Rj1ZDY", "BlockOutput.inputId");

  /**
   * Wraps an existing node and writes nothing, so INPUT_ID must already be set for getSourceId to
   * work.
   */
  protected BlockOutput(WrapperContext ctx, Node node) {
    super(ctx, node);
  }

  protected BlockOutput(WrapperContext ctx, NodeConceptId conceptId, NodeId inputId) {
    super(ctx, conceptId);
    // The id goes through nodeIdPersister here, and getSourceId deserializes it with the same
    // persister.
    getNode().setValue(INPUT_ID, IdPersisters.nodeIdPersister().serialize(inputId));
  }

  @Override
  final public NodeId getSourceId() {
    return IdPersisters.nodeIdPersister().deserialize(getNode().getValue(INPUT_ID));
  }
}
