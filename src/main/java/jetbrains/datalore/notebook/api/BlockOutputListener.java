/*
 * Callback interface notified with a block output each time it updates.
 */
package jetbrains.datalore.notebook.api;

import jetbrains.datalore.platform.services.blockOutputModel.BlockOutput;

public interface BlockOutputListener {
  void onUpdated(BlockOutput blockOutput);
}
