package jetbrains.datalore.notebook.api;

import jetbrains.datalore.platform.services.outputModel.PythonBlockOutput;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.ot.model.node.NodeId;

/**
 * Outputs of a notebook, block by block; listeners hear every block output, present and future.
 */
public interface DataloreOutputs {
  PythonBlockOutput getPythonOutput(NodeId blockId);

  /**
   * Keep the returned Registration to stop listening; until then, the listener hears every future
   * output.
   */
  Registration addBlockOutputListener(BlockOutputListener listener);

  Registration addBlockStatusListener(BlockOutputListener listener);
}
