/*
 * Gives per-file handles onto a UserComputations entity, with every change to it passed as a task
 * to the supplied executor. addComputationInfo builds a wrapper for a file id and schedules adding
 * it, and removeComputationInfo schedules removing each wrapper with that file id. Handles from
 * addComputationInfo and getModel keep only the file id and look their wrapper up again inside
 * each task. An entry for that file must therefore already be in the set when such a task runs.
 */
package jetbrains.datalore.platform.services.computation.model.info;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import jetbrains.datalore.platform.services.computation.ComputationId;
import jetbrains.datalore.platform.services.instanceType.InstanceTypeId;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityId;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

public class UserComputationsModel {
  private final UserComputations myUserComputations;
  private final Consumer<Runnable> myExecutor;
  /**
   * Taken from the wrapped UserComputations, so new wrappers are built in the same context.
   */
  private WrapperContext myContext;

  public UserComputationsModel(UserComputations userComputations, Consumer<Runnable> executor) {
    myUserComputations = userComputations;
    myContext = myUserComputations.getContext();
    myExecutor = executor;
  }

  public ComputationInfoModel addComputationInfo(VfsEntityId fileId) {
    ComputationInfoWrapper infoWrapper = new ComputationInfoWrapper(myContext);
    // The file id is set before the add is scheduled, so the wrapper can be found by file id as
    // soon as it joins the set; the set itself is changed only inside the executor.
    infoWrapper.fileId().set(fileId);
    myExecutor.accept(
        () -> myUserComputations.getComputations().add(infoWrapper)
    );

    // The handle is returned at once, possibly before the add has run; its calls go through the
    // same executor, so with one that runs tasks in order they find the added wrapper.
    return new MyComputationInfoModel(fileId, myExecutor);
  }

  public void removeComputationInfo(ComputationInfoModel computationInfoModel) {
    VfsEntityId fileId = computationInfoModel.getFileId();
    myExecutor.accept(
        () -> myUserComputations.getComputations().removeIf(infoWrapper -> infoWrapper.fileId().get().equals(fileId))
    );
  }

  public ComputationInfoModel getModel(VfsEntityId fileId) {
    // Builds a new handle on each call without checking that an entry exists; two handles for one
    // file act on the same wrapper.
    return new MyComputationInfoModel(fileId, myExecutor);
  }

  private class MyComputationInfoModel implements ComputationInfoModel {
    private final VfsEntityId myFileId;
    private final Consumer<Runnable> myExecutor;

    private MyComputationInfoModel(VfsEntityId fileId, Consumer<Runnable> executor) {
      myFileId = fileId;
      myExecutor = executor;
    }

    /**
     * Looked up on each call rather than cached, so a wrapper removed and added again for the file
     * is still found; returns null when none exists.
     */
    private ComputationInfoWrapper getInfoWrapper() {
      return myUserComputations.getWrapper(myFileId);
    }

    @Override
    public VfsEntityId getFileId() {
      return myFileId;
    }

    @Override
    public void update(ComputationId computationId, InstanceTypeId instanceTypeId) {
      myExecutor.accept(
          () -> {
            ComputationInfoWrapper infoWrapper = getInfoWrapper();
            // Both fields are set within one task, so no other task on the executor runs between
            // the two writes.
            infoWrapper.computationId().set(computationId);
            infoWrapper.instanceType().set(instanceTypeId);
          });
    }

    @Override
    public Registration addAgentCreationDataListener(Consumer<String> listener) {
      // The handler is registered later, inside the executor, so this reference links the two
      // sides: null means not yet registered, EMPTY means removal was already asked for.
      AtomicReference<Registration> reference = new AtomicReference<>(null);
      myExecutor.accept(() -> {
        // Each change of agentCreationData passes only its new value to the listener.
        Registration handlerReg =
            getInfoWrapper().agentCreationData().addHandler(e -> listener.accept(e.getNewValue()));
        // if the returned registration was already removed, drop the handler right away
        boolean noRegBefore = reference.compareAndSet(null, handlerReg);
        if (!noRegBefore) {
          handlerReg.remove();
        }
      });

      return new Registration() {
        @Override
        protected void doRemove() {
          // getAndSet records removal and takes what was stored; if the task has not run yet, reg
          // is null and nothing is removed here, and the task later finds EMPTY and removes its
          // own handler.
          Registration reg = reference.getAndSet(Registration.EMPTY);
          if (reg != null) {
            reg.remove();
          }
        }
      };

    }

    @Override
    public void init(String userId) {
      myExecutor.accept(
          () -> {
            // The count starts at 1 alongside the user id, so a freshly initialized entry counts
            // its first user.
            ComputationInfoWrapper infoWrapper = getInfoWrapper();
            infoWrapper.userId().set(userId);
            infoWrapper.activeUsers().set(1);
          }
      );
    }

    @Override
    public void setActiveUsers(int activeUsers) {
      // Overwrites the stored count with the given value rather than adding to it.
      myExecutor.accept(() -> getInfoWrapper().activeUsers().set(activeUsers));
    }
  }
}
