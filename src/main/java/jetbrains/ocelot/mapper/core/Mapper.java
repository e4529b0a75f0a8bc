/*
 * Ties a source to a target through the synchronizers and registrations that a subclass adds in
 * registerSynchronizers, whose base version adds nothing. attachRoot collects them through a
 * callback and then attaches them; detachRoot tears both down and empties the lists, so the mapper
 * can be attached again.
 */
package jetbrains.ocelot.mapper.core;

import java.util.ArrayList;
import java.util.List;

import jetbrains.ocelot.base.registration.Registration;

/**
 * Maps a source to a target through the synchronizers that {@link #registerSynchronizers} adds;
 * they run from {@link #attachRoot()} until {@link #detachRoot()}, which also removes the added
 * registrations.
 */
public abstract class Mapper<SourceT, TargetT> {
  public interface SynchronizersConfiguration {
    void add(Synchronizer synchronizer);

    void add(Registration registration);
  }

  private final SourceT mySource;
  private final TargetT myTarget;
  private final List<Synchronizer> mySynchronizers = new ArrayList<>();
  private final List<Registration> myRegistrations = new ArrayList<>();

  protected Mapper(SourceT source, TargetT target) {
    mySource = source;
    myTarget = target;
  }

  public SourceT getSource() {
    return mySource;
  }

  public TargetT getTarget() {
    return myTarget;
  }

  protected void registerSynchronizers(SynchronizersConfiguration conf) {
  }

  /**
   * Every synchronizer is collected before any is attached; a second attachRoot without a
   * detachRoot in between leaves the earlier entries in the lists, and they are attached again.
   */
  public void attachRoot() {
    registerSynchronizers(new SynchronizersConfiguration() {
      @Override
      public void add(Synchronizer synchronizer) {
        mySynchronizers.add(synchronizer);
      }

      @Override
      public void add(Registration registration) {
        myRegistrations.add(registration);
      }
    });
    for (Synchronizer synchronizer : mySynchronizers) {
      synchronizer.attach();
    }
  }

  public void detachRoot() {
    // Synchronizers are detached first, in the order added, and only then are the registrations
    // removed.
    for (Synchronizer synchronizer : mySynchronizers) {
      synchronizer.detach();
    }
    for (Registration registration : myRegistrations) {
      registration.remove();
    }
    mySynchronizers.clear();
    myRegistrations.clear();
  }
}
