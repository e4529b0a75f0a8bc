package jetbrains.datalore.notebook.api;

import jetbrains.ocelot.ot.model.node.NodeId;

/**
 * A named worksheet: an ordered list of blocks; indices are positions in the order of getBlocks.
 */
public interface DataloreWorksheet {
  String getName();

  NodeId getId();

  void rename(String newName);

  Iterable<DataloreBlock> getBlocks();

  /**
   * An index equal to the block count appends, as addCode does.
   */
  void addBlock(int index, BlockType type);

  void removeBlock(int index);
}
