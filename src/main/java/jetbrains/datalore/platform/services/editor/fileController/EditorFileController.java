/*
 * Holds the editor's state for one virtual-file-system file and keeps it in step with VfsService.
 * load(fileId) moves a one-way state machine from INIT to LOADING, starts the file, input, output,
 * access and status loads together, and on success moves to LOADED and adds the file to recents.
 * Results land in observable properties and in the input/output fields, which callers read through
 * getters. Setters send a change to VfsService and then reload the file so the properties show the
 * server's values. Every loader reads myFileId, so load must be called first, and close() ends the
 * life cycle.
 */
package jetbrains.datalore.platform.services.editor.fileController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import jetbrains.datalore.platform.services.fileSystem.ot.model.Content;
import jetbrains.datalore.platform.services.instanceType.InstanceTypeId;
import jetbrains.datalore.platform.services.kernelType.KernelType;
import jetbrains.datalore.platform.services.outputModel.DataloreContentOutput;
import jetbrains.datalore.platform.services.vfs.shared.model.api.AccessLevel;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityId;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityStatus;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsFile;
import jetbrains.datalore.platform.services.vfs.shared.service.LoadVfsFileResponse;
import jetbrains.datalore.platform.services.vfs.shared.service.VfsService;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.async.Asyncs;
import jetbrains.ocelot.base.observable.property.Property;
import jetbrains.ocelot.base.observable.property.ReadableProperty;
import jetbrains.ocelot.base.observable.property.ValueProperty;
import jetbrains.ocelot.base.registration.Disposable;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

public class EditorFileController {
  private static final Logger LOG = Logger.getLogger(EditorFileController.class.getName());

  /**
   * Starts at NONE, so hasAccess checks against NONE until loadAccess succeeds.
   */
  private final Property<AccessLevel> myAccessLevel = new ValueProperty<>(AccessLevel.NONE);
  private final Property<List<String>> myPublishedNotebookIds = new ValueProperty<>(Collections.emptyList());
  private final Property<VfsFile> myFileProperty = new ValueProperty<>();
  private final Property<VfsEntityStatus> myFileStatus = new ValueProperty<>();
  private final Property<Boolean> myCanShare = new ValueProperty<>(false);
  private final Property<Boolean> myIsFavorite = new ValueProperty<>(false);
  /**
   * close() runs these in the order they were added; the same Runnable can be added twice, and
   * each Disposable removes one occurrence.
   */
  private final Collection<Runnable> myCloseHandlers = new ArrayList<>();

  /**
   * Moves only forward, INIT to LOADING to LOADED, except that close() can jump to CLOSED from any
   * state.
   */
  private State myState = State.INIT;
  private VfsEntityId myFileId;
  private Content myInput;
  private DataloreContentOutput myOutput;

  private final WrapperContext myInputWrapperContext;
  private final WrapperContext myOutputWrapperContext;

  private final VfsService myVfsService;

  public EditorFileController(WrapperContext inputWrapperContext, WrapperContext outputWrapperContext, VfsService vfsService) {
    myInputWrapperContext = inputWrapperContext;
    myOutputWrapperContext = outputWrapperContext;
    myVfsService = vfsService;
  }

  /**
   * Allowed once per controller; a second call, or a call after close(), fails the state check and
   * throws.
   */
  public Async<Void> load(VfsEntityId fileId) {
    if (!compareAndSetState(State.INIT, State.LOADING)) {
      throw new IllegalStateException("load(VfsEntityId) should be called only for controller in INIT state. Current state is " + myState);
    }

    // Stored before the loaders start because each of them builds its request from this field.
    myFileId = fileId;

    // The returned async covers only these five loads; the published-notebook ids are requested
    // beside them, so they can arrive after LOADED and do not hold up the load.
    Async<Void> async = Asyncs.parallel(loadFile(), loadInput(), loadOutput(), loadAccess(), loadStatus());
    loadPublishedNotebookIds();
    async.onSuccess(v -> {
      // If close() ran while loading, the state is CLOSED, so this logs an error and the file is
      // not added to recents.
      if (!compareAndSetState(State.LOADING, State.LOADED)) {
        LOG.severe("File was loaded in wrong state. Expected LOADING, but was " + myState);
      } else {
        myVfsService.addToRecent(fileId);
      }
    });
    return async;
  }

  /**
   * Public so callers can refresh the status after loading; it reuses the id stored by load.
   */
  public Async<Void> loadStatus() {
    Async<VfsEntityStatus> async = myVfsService.loadVfsEntityStatus(myFileId);
    async.onSuccess(myFileStatus::set);
    return Asyncs.toVoid(async);
  }

  public Async<Void> loadAccess() {
    Async<AccessLevel> async = myVfsService.getAccess(myFileId);
    async.onSuccess(myAccessLevel::set);
    return Asyncs.toVoid(async);
  }

  private Async<Void> loadOutput() {
    // The root id joins owner and internal id with a slash, e.g. owner "u1" and internal id "f9"
    // give "u1/f9"; loadInput builds the same id but loads it from the input context.
    EntityId outputId = new EntityId(myFileId.getOwnerId() + "/" + myFileId.getInternalId());
    Async<DataloreContentOutput> outputAsync = myOutputWrapperContext.loadRoot(outputId);
    // On failure only a log entry is written, so myOutput stays null and getOutput returns null.
    outputAsync.onResult(
        output -> myOutput = output,
        th -> LOG.log(Level.SEVERE, "Cannot load output for " + myFileId + " " + th.getMessage(), th));

    return Asyncs.toVoid(outputAsync);
  }

  private Async<Void> loadInput() {
    EntityId inputId = new EntityId(myFileId.getOwnerId() + "/" + myFileId.getInternalId());
    Async<Content> inputAsync = myInputWrapperContext.loadRoot(inputId);
    inputAsync.onResult(
        input -> myInput = input,
        th -> LOG.log(Level.SEVERE, "Cannot load input for " + myFileId + " " + th.getMessage(), th));

    return Asyncs.toVoid(inputAsync);
  }

  private Async<Void> loadFile() {
    Async<LoadVfsFileResponse> fileAsync = myVfsService.loadFile(myFileId);
    // One response fills three properties, so every rename or setting change that calls loadFile
    // also refreshes sharing and favorite flags.
    fileAsync.onResult(response -> {
          myFileProperty.set(response.getVfsEntity().getVfsFile());
          myCanShare.set(response.getVfsEntity().canBeShared());
          myIsFavorite.set(response.getVfsEntity().isFavorite());
        },
        th -> LOG.log(Level.SEVERE, "Cannot load file " + myFileId + ": " + th.getMessage(), th));

    return Asyncs.toVoid(fileAsync);
  }

  public Async<Void> loadPublishedNotebookIds() {
    Async<List<String>> async = myVfsService.getPublishedNotebookIds(myFileId);
    async.onSuccess(myPublishedNotebookIds::set);
    return Asyncs.toVoid(async);
  }

  public ReadableProperty<AccessLevel> getAccessLevelProperty() {
    return myAccessLevel;
  }

  public Property<VfsEntityStatus> getFileStatusProperty() {
    return myFileStatus;
  }

  public Property<Boolean> getCanShare() {
    return myCanShare;
  }

  public Property<Boolean> isFavorite() {
    return myIsFavorite;
  }

  public Content getInput() {
    return myInput;
  }

  public DataloreContentOutput getOutput() {
    return myOutput;
  }

  public VfsEntityId getFileId() {
    return myFileId;
  }

  public ReadableProperty<VfsFile> getFileProperty() {
    return myFileProperty;
  }

  public Async<Void> setFileName(String name) {
    // flatMap makes the returned async finish only after the reload, so callers see the new name
    // in the file property.
    return myVfsService.setName(myFileId, name)
        .flatMap(v -> loadFile());
  }

  public ReadableProperty<KernelType> getKernelTypeProperty() {
    // Falls back to DATALORE while the file property holds no file, such as before loadFile
    // succeeds.
    return myFileProperty.map(VfsFile::getKernelType, KernelType.DATALORE);
  }

  public Async<Void> setKernelType(KernelType kernelType) {
    return myVfsService.setKernelType(myFileId, kernelType)
        .flatMap(v -> loadFile());
  }

  public Async<Void> setInstanceTypeId(InstanceTypeId instanceTypeId) {
    return myVfsService.setInstanceTypeId(myFileId, instanceTypeId)
        .flatMap(v -> loadFile());
  }

  public Async<Void> setRunInBackground(boolean runInBackground) {
    return myVfsService.setRunInBackground(myFileId, runInBackground)
        .flatMap(v -> loadFile());
  }

  public Async<Void> toggleFavorite() {
    return myVfsService.toggleFavorite(myFileId)
        .map(v -> {
          // Flips the local flag instead of reloading: true becomes false, while false or null
          // become true.
          myIsFavorite.set(!Boolean.TRUE.equals(myIsFavorite.get()));
          return null;
        });
  }

  public Async<VfsEntityId> cloneFile() {
    return myVfsService.cloneFile(myFileId);
  }

  public Disposable addDocumentClosedHandler(Runnable runnable) {
    myCloseHandlers.add(runnable);
    return () -> myCloseHandlers.remove(runnable);
  }

  /**
   * Runs the handlers only on the first call; it does not stop loads still in flight.
   */
  public void close() {
    if (myState != State.CLOSED) {
      myState = State.CLOSED;
      myCloseHandlers.forEach(Runnable::run);
    }
  }

  /**
   * A plain read and write with no locking, so state changes are expected to happen on one thread.
   */
  private boolean compareAndSetState(State expected, State newState) {
    if (myState == expected) {
      myState = newState;
      return true;
    }
    return false;
  }

  public boolean hasAccess(AccessLevel accessLevel) {
    return myAccessLevel.get().can(accessLevel);
  }

  public Property<List<String>> getPublishedNotebookIds() {
    return myPublishedNotebookIds;
  }

  /**
   * False in INIT, LOADING and CLOSED, so a closed controller never reports ready even if it had
   * loaded.
   */
  public boolean isReady() {
    return myState == State.LOADED;
  }

  private enum State {
    INIT,
    LOADING,
    LOADED,
    CLOSED
  }
}
