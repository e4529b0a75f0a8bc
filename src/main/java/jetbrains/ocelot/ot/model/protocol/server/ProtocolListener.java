package jetbrains.ocelot.ot.model.protocol.server;

import java.util.List;

/**
 * Told of each protocol message that passes a port: from the client when incoming, else to it.
 */
public interface ProtocolListener {
  /**
   * The port passed is the reporting wrapper, not the port it wraps.
   */
  void onMessage(OtServerPort port, boolean incoming, String message, List<Object> arguments);
}
