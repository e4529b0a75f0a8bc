/*
 * Presents a port over some channel type as a port over JSON channels, with subclasses supplying
 * the conversion in each direction. getInput converts the original input on first call and caches
 * it. setOutput converts the given JSON output and installs it on the original port, and may be
 * called once. dispose goes straight to the original port.
 */
package jetbrains.ocelot.ot.model.protocol.historyStreaming;

import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.ot.commons.protocol.io.Port;
import jetbrains.ocelot.ot.commons.protocol.json.JsonChannel;

public abstract class JsonPortWrapper<ChannelT> implements Port<JsonChannel, JsonChannel> {
  private final Port<ChannelT, ChannelT> myOriginalPort;
  /**
   * Cached by getInput on first call; volatile so the stored wrapper is visible to other threads.
   */
  private volatile JsonChannel myInputChannel;
  private volatile boolean myOutputSet;

  protected JsonPortWrapper(Port<ChannelT, ChannelT> originalPort) {
    myOriginalPort = originalPort;
  }

  @Override
  public JsonChannel getInput() {
    if (myInputChannel == null) {
      myInputChannel = wrapChannel(myOriginalPort.getInput());
    }
    return myInputChannel;
  }

  @Override
  public void setOutput(JsonChannel output, Consumer<Throwable> internalErrorHandler) {
    // A repeated call throws IllegalStateException without reaching the original port.
    if (myOutputSet) {
      throw new IllegalStateException();
    }
    myOutputSet = true;
    myOriginalPort.setOutput(wrapChannel(output), internalErrorHandler);
  }

  @Override
  public void dispose() {
    myOriginalPort.dispose();
  }

  protected abstract JsonChannel wrapChannel(ChannelT channelT);

  protected abstract ChannelT wrapChannel(JsonChannel channel);
}
