package jetbrains.ocelot.ot.model.node.ot.splitMergeOperations;

import java.util.List;

import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.ot.BaseOperation;

/**
 * Base of a remove of a child merged into a target child.
 */
public abstract class BaseMergeRemoveChildOperation extends BaseOperation<List<Node>> {
}
