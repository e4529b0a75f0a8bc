/*
 * Adapts a port over some channel type into a port over JSON channels whose operation lists are
 * read and written through an id compressor. The two final wrapChannel overrides pair each
 * direction with a new deserializer or serializer built on the one shared compressor, and pass
 * both to the subclass's two-argument variants. Before the output is wired, the compressor is
 * cleared.
 */
package jetbrains.ocelot.ot.model.protocol.historyStreaming;

import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.ot.commons.protocol.io.Port;
import jetbrains.ocelot.ot.commons.protocol.json.JsonChannel;
import jetbrains.ocelot.ot.model.ot.persistence.id.IdCompressor;
import jetbrains.ocelot.ot.model.protocol.json.OperationsListDeserializer;
import jetbrains.ocelot.ot.model.protocol.json.OperationsListSerializer;

public abstract class CompressedIdsJsonPortWrapper<ChannelT> extends JsonPortWrapper<ChannelT> {
  /**
   * May be null; setOutput checks for that before clearing, while the serializer and deserializer
   * receive it as is.
   */
  private final IdCompressor myIdCompressor;

  protected CompressedIdsJsonPortWrapper(Port<ChannelT, ChannelT> originalPort, IdCompressor idCompressor) {
    super(originalPort);
    myIdCompressor = idCompressor;
  }



  @Override
  protected final JsonChannel wrapChannel(ChannelT channel) {
    // Incoming direction: getInput passes the original port's input here, so its data must be
    // decoded with a deserializer, made anew per call.
    return wrapChannel(channel, new OperationsListDeserializer(myIdCompressor));
  }

  @Override
  protected final ChannelT wrapChannel(JsonChannel jsonChannel) {
    // Outgoing direction: setOutput passes the caller's JSON output here, and the serializer
    // encodes what is forwarded to it.
    return wrapChannel(jsonChannel, new OperationsListSerializer(myIdCompressor));
  }

  protected abstract JsonChannel wrapChannel(ChannelT channel, OperationsListDeserializer deserializer);

  protected abstract ChannelT wrapChannel(JsonChannel jsonChannel, OperationsListSerializer serializer);



  @Override
  public void setOutput(JsonChannel output, Consumer<Throwable> internalErrorHandler) {
    // The clear runs before super.setOutput, so it happens even when that call then throws because
    // an output was already set.
    if (myIdCompressor != null) {
      myIdCompressor.clear();
    }
    super.setOutput(output, internalErrorHandler);
  }
}
