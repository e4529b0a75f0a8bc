/*
 * Forwards each OT protocol call to another channel, but schedules it on the event dispatch thread
 * instead of running it on the caller's thread. The target is either given directly or produced by
 * a supplier on the first delivery and then cached. Every method returns before the target runs.
 * Arguments are captured by reference in the scheduled task, so a collection passed in is read
 * when the task runs, not when the call is made.
 */
package jetbrains.ocelot.ot.model.protocol;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

import jetbrains.ocelot.base.edt.EventDispatchThread;
import jetbrains.ocelot.base.function.Supplier;
import jetbrains.ocelot.ot.commons.protocol.RejectionReason;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.protocol.server.history.OtOperationRecord;

public class OtChannelExecutingDelegate implements OtChannel {

  private final EventDispatchThread myEdt;
  /**
   * Set by the first constructor, or filled by getSource on the first delivery; after construction
   * it is only touched inside EDT tasks.
   */
  private OtChannel mySource;
  /**
   * Stays null when a source is given directly; getSource then never calls it because mySource is
   * already set.
   */
  private Supplier<OtChannel> mySourceSupplier;

  public OtChannelExecutingDelegate(@Nonnull OtChannel source, EventDispatchThread edt) {
    mySource = source;
    myEdt = edt;
  }

  /**
   * Lets the target be created later, for example an input channel that only exists once a port
   * has been opened on the EDT.
   */
  public OtChannelExecutingDelegate(@Nonnull Supplier<OtChannel> sourceSupplier, EventDispatchThread edt) {
    mySourceSupplier = sourceSupplier;
    myEdt = edt;
  }

  @Override
  public void commandReceived(Command cmd) {
    // Every method below follows this pattern: capture the arguments, schedule a task, and let the
    // task resolve the target and call the same method on it.
    myEdt.schedule(() -> getSource().commandReceived(cmd));
  }

  @Override
  public void commandAccepted(RootCommandId id, int baseVersion, int resultVersion) {
    myEdt.schedule(() -> getSource().commandAccepted(id, baseVersion, resultVersion));
  }

  @Override
  public void commandRejected(RootCommandId id, RejectionReason reason) {
    myEdt.schedule(() -> getSource().commandRejected(id, reason));
  }

  @Override
  public void rejectionHandled(RootCommandId id) {
    myEdt.schedule(() -> getSource().rejectionHandled(id));
  }

  @Override
  public void reconnect(CommandId id, Collection<RootReconnectData> rootsToLoad) {
    myEdt.schedule(() -> getSource().reconnect(id, rootsToLoad));
  }

  @Override
  public void reconnectAccepted(RootCommandId id) {
    myEdt.schedule(() -> getSource().reconnectAccepted(id));
  }

  @Override
  public void reconnectRejected(LoadCommandId id, RejectionReason reason) {
    myEdt.schedule(() -> getSource().reconnectRejected(id, reason));
  }

  @Override
  public void load(LoadCommandId id) {
    myEdt.schedule(() -> getSource().load(id));
  }

  @Override
  public void loadAccepted(LoadCommandId id) {
    myEdt.schedule(() -> getSource().loadAccepted(id));
  }

  @Override
  public void loadRejected(LoadCommandId id, RejectionReason reason) {
    myEdt.schedule(() -> getSource().loadRejected(id, reason));
  }

  @Override
  public void unload(CommandId id, Collection<EntityId> rootIds) {
    myEdt.schedule(() -> getSource().unload(id, rootIds));
  }

  @Override
  public void unloadHandled(CommandId id, Collection<EntityId> rootIds) {
    myEdt.schedule(() -> getSource().unloadHandled(id, rootIds));
  }

  @Override
  public void commandUnprocessed(RootCommandId commandId) {
    myEdt.schedule(() -> getSource().commandUnprocessed(commandId));
  }

  @Override
  public void loadHistory(RootCommandId id, int from, int to) {
    // The history bounds are passed on unchanged; this class does not check them.
    myEdt.schedule(() -> getSource().loadHistory(id, from, to));
  }

  @Override
  public void loadHistoryAccepted(RootCommandId id, List<OtOperationRecord> history) {
    myEdt.schedule(() -> getSource().loadHistoryAccepted(id, history));
  }

  @Override
  public void loadHistoryRejected(RootCommandId id, RejectionReason reason) {
    myEdt.schedule(() -> getSource().loadHistoryRejected(id, reason));
  }

  private OtChannel getSource() {
    // Lazy resolution without synchronization; this is safe to rely on only because every caller
    // is a task running on the EDT.
    if (mySource == null) mySource = mySourceSupplier.get();
    return mySource;
  }
}
