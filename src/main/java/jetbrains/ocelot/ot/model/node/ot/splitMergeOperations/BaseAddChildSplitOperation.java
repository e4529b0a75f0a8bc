package jetbrains.ocelot.ot.model.node.ot.splitMergeOperations;

import java.util.List;

import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.ot.BaseOperation;

/**
 * Base of an add of a child made by splitting a source child.
 */
public abstract class BaseAddChildSplitOperation extends BaseOperation<List<Node>> {
}
