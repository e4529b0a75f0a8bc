/*
 * Part of the notebook server's stand-in: its VFS, which is not part of this repository. It answers
 * the REST calls that the editor's file session makes (VfsRestService) on files kept in memory.
 */
package notebookserver;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import jetbrains.datalore.base.json.persister.CollectionPersisters;
import jetbrains.datalore.base.json.persister.JsonPersisters;
import jetbrains.datalore.platform.services.instanceType.InstanceTypeId;
import jetbrains.datalore.platform.services.instanceType.persistence.InstanceTypeIdPersister;
import jetbrains.datalore.platform.services.kernelType.KernelType;
import jetbrains.datalore.platform.services.vfs.shared.model.api.AccessLevel;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityId;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityStatus;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityViewModel;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsFile;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsFileViewModel;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsWorkspaceId;
import jetbrains.datalore.platform.services.vfs.shared.model.api.persisters.VfsEntityIdPersister;
import jetbrains.datalore.platform.services.vfs.shared.model.api.persisters.VfsEntityViewModelPersister;
import jetbrains.datalore.platform.services.vfs.shared.service.LoadVfsFileResponse;
import jetbrains.datalore.platform.services.vfs.shared.service.persisters.LoadVfsFileResponsePersister;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.async.Asyncs;
import jetbrains.ocelot.ot.model.entity.Entities;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.wrapper.EntityWrapper;

/**
 * Serves {@code /vfs/entities/owner/internal/CALL} (GET: file, status, access, publishedNotebookIds;
 * POST: name, kernelType, instanceTypeId, runInBackground, toggleFavorite, recent, clone) and
 * {@code GET /vfs/recent}; a file it does not have is answered with 404.
 */
public class VfsServer implements HttpHandler {
  private static final String ENTITIES = "/vfs/entities/";

  private final ModelSide myInput;
  private final ModelSide myOutput;
  private final Map<VfsEntityId, FileRecord> myFiles = new LinkedHashMap<>();
  private final List<VfsEntityId> myRecent = new ArrayList<>();
  private int myClones;

  VfsServer(ModelSide input, ModelSide output) {
    myInput = input;
    myOutput = output;
  }

  /**
   * A file owned by its user, named by its internal id.
   */
  synchronized void add(VfsEntityId id) {
    myFiles.put(id, new FileRecord(id, id.getInternalId()));
  }

  public synchronized void setAccess(VfsEntityId id, AccessLevel accessLevel) {
    file(id).myAccessLevel = accessLevel;
  }

  public synchronized void setPublishedNotebookIds(VfsEntityId id, List<String> notebookIds) {
    file(id).myPublishedNotebookIds = notebookIds;
  }

  synchronized void setInstanceTypeId(VfsEntityId id, InstanceTypeId instanceTypeId) {
    file(id).myInstanceTypeId = instanceTypeId;
    file(id).touch();
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String answer;
    try {
      if (path.equals("/vfs/recent")) {
        answer = recent();
      } else if (path.startsWith(ENTITIES)) {
        String[] parts = path.substring(ENTITIES.length()).split("/");
        answer = call(new VfsEntityId(parts[0], parts[1]), exchange.getRequestMethod() + " " + parts[2], body);
      } else {
        throw new IllegalArgumentException("No call " + path);
      }
    } catch (RuntimeException e) {
      send(exchange, 404, String.valueOf(e.getMessage()));
      return;
    }
    send(exchange, 200, answer);
  }

  private synchronized String recent() {
    List<VfsEntityViewModel> files = new ArrayList<>();
    for (VfsEntityId id : myRecent) {
      files.add(file(id).viewModel());
    }
    return CollectionPersisters.listJsonPersister(VfsEntityViewModelPersister.INSTANCE).serialize(files);
  }

  private String call(VfsEntityId id, String call, String body) {
    if (call.equals("POST clone")) {
      return VfsEntityIdPersister.INSTANCE.toJson(cloneFile(id)).toString();
    }
    synchronized (this) {
      FileRecord file = file(id);
      switch (call) {
        case "GET file":
          return LoadVfsFileResponsePersister.INSTANCE.serialize(new LoadVfsFileResponse(file.viewModel()));
        case "GET status":
          return JsonPersisters.forEnum(VfsEntityStatus.class).serialize(VfsEntityStatus.NORMAL);
        case "GET access":
          return JsonPersisters.forEnum(AccessLevel.class).serialize(file.myAccessLevel);
        case "GET publishedNotebookIds":
          return CollectionPersisters.listJsonPersister(JsonPersisters.STRING).serialize(file.myPublishedNotebookIds);
        case "POST name":
          file.myName = JsonPersisters.STRING.deserialize(body);
          break;
        case "POST kernelType":
          file.myKernelType = JsonPersisters.forEnum(KernelType.class).deserialize(body);
          break;
        case "POST instanceTypeId":
          file.myInstanceTypeId = InstanceTypeIdPersister.INSTANCE.deserialize(JsonPersisters.nullable(JsonPersisters.STRING).deserialize(body));
          break;
        case "POST runInBackground":
          file.myRunInBackground = JsonPersisters.BOOLEAN.deserialize(body);
          break;
        case "POST toggleFavorite":
          file.myFavorite = !file.myFavorite;
          break;
        case "POST recent":
          myRecent.remove(id);
          myRecent.add(0, id);
          break;
        default:
          throw new IllegalArgumentException("No call " + call);
      }
      file.touch();
      return "";
    }
  }

  /**
   * A new file of the same owner with copies of the source's settings, notebook and output.
   */
  private VfsEntityId cloneFile(VfsEntityId from) {
    VfsEntityId id;
    FileRecord copy;
    synchronized (this) {
      FileRecord source = file(from);
      id = new VfsEntityId(from.getOwnerId(), from.getInternalId() + "-clone" + ++myClones);
      copy = new FileRecord(id, source.myName);
      copy.myKernelType = source.myKernelType;
      copy.myInstanceTypeId = source.myInstanceTypeId;
      copy.myRunInBackground = source.myRunInBackground;
    }
    CompletableFuture<Void> copied = new CompletableFuture<>();
    Asyncs.parallel(copyRoot(myInput, from, id), copyRoot(myOutput, from, id)).onResult(copied::complete, copied::completeExceptionally);
    try {
      copied.get(Computations.BLOCK_WAIT, TimeUnit.MILLISECONDS);
    } catch (Exception e) {
      throw new IllegalStateException("Cannot clone " + from, e);
    }
    synchronized (this) {
      myFiles.put(id, copy);
    }
    return id;
  }

  private static Async<Void> copyRoot(ModelSide side, VfsEntityId from, VfsEntityId to) {
    return side.call(() -> side.context().<EntityWrapper<?>>loadRoot(new EntityId(from.toStringId())).map(source -> {
      side.execute(() -> {
        Entity copy = new Entity(source.getEntity().getConceptId(), new EntityId(to.toStringId()));
        Entities.copyContentNotPreservingIds(source.getEntity(), copy);
        side.context().getEntityContext().getRootEntities().add(copy);
      });
      return null;
    }));
  }

  private FileRecord file(VfsEntityId id) {
    FileRecord file = myFiles.get(id);
    if (file == null) {
      throw new IllegalArgumentException("No file " + id.toStringId());
    }
    return file;
  }

  private static void send(HttpExchange exchange, int status, String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static final class FileRecord {
    private final VfsEntityId myId;
    private String myName;
    private KernelType myKernelType = KernelType.DATALORE;
    private InstanceTypeId myInstanceTypeId;
    private boolean myRunInBackground;
    private boolean myFavorite;
    private AccessLevel myAccessLevel = AccessLevel.OWNER;
    private List<String> myPublishedNotebookIds = Collections.emptyList();
    private long myModificationTime = System.currentTimeMillis();

    private FileRecord(VfsEntityId id, String name) {
      myId = id;
      myName = name;
    }

    private void touch() {
      myModificationTime = System.currentTimeMillis();
    }

    private VfsFileViewModel viewModel() {
      VfsFile file = new VfsFile(myId, null, new VfsWorkspaceId(myId.getOwnerId(), "workspace"), myName, myModificationTime,
          myKernelType, myInstanceTypeId, myRunInBackground);
      return new VfsFileViewModel(file, myAccessLevel, myFavorite, myAccessLevel == AccessLevel.OWNER);
    }
  }
}
