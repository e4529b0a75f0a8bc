/*
 * Implements the VFS service by building a relative URL for each call and sending it through
 * HttpUtil, with JSON persisters for request bodies and responses. Entity and workspace calls
 * build their paths in entity and workspace, which put the id's "owner/internal" string straight
 * into the path, so it takes two path segments. Calls that change state go through post, which
 * drops the response body; calls that create or load something parse the response with the
 * matching persister. Search text and user ids or e-mail addresses are encoded before they go into
 * a URL.
 */
package jetbrains.datalore.platform.services.vfs.shared.rest;

import java.util.ArrayList;
import java.util.List;

import jetbrains.datalore.base.json.persister.CollectionPersisters;
import jetbrains.datalore.base.json.persister.JsonPersister;
import jetbrains.datalore.base.json.persister.JsonPersisterBase;
import jetbrains.datalore.base.json.persister.JsonPersisters;
import jetbrains.datalore.platform.services.coreModel.UserPublicInfo;
import jetbrains.datalore.platform.services.coreModel.persister.UserPublicInfoPersister;
import jetbrains.datalore.platform.services.httpUtil.HttpUtil;
import jetbrains.datalore.platform.services.instanceType.InstanceTypeId;
import jetbrains.datalore.platform.services.instanceType.persistence.InstanceTypeIdPersister;
import jetbrains.datalore.platform.services.kernelType.KernelType;
import jetbrains.datalore.platform.services.vfs.shared.model.api.AccessLevel;
import jetbrains.datalore.platform.services.vfs.shared.model.api.PublishedNotebookIds;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityId;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityStatus;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityViewModel;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsFile;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsFileViewModel;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsWorkspaceId;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsWorkspaceViewModel;
import jetbrains.datalore.platform.services.vfs.shared.model.api.persisters.VfsEntityIdPersister;
import jetbrains.datalore.platform.services.vfs.shared.model.api.persisters.VfsEntityViewModelPersister;
import jetbrains.datalore.platform.services.vfs.shared.model.api.persisters.VfsFileViewModelPersister;
import jetbrains.datalore.platform.services.vfs.shared.service.AccessRecord;
import jetbrains.datalore.platform.services.vfs.shared.service.FutureAccessRecord;
import jetbrains.datalore.platform.services.vfs.shared.service.LoadVfsFileResponse;
import jetbrains.datalore.platform.services.vfs.shared.service.LoadVfsFolderResponse;
import jetbrains.datalore.platform.services.vfs.shared.service.VfsService;
import jetbrains.datalore.platform.services.vfs.shared.service.persisters.AccessRecordPersister;
import jetbrains.datalore.platform.services.vfs.shared.service.persisters.FutureAccessRecordPersister;
import jetbrains.datalore.platform.services.vfs.shared.service.persisters.LoadVfsFileResponsePersister;
import jetbrains.datalore.platform.services.vfs.shared.service.persisters.LoadVfsFolderResponsePersister;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.async.Asyncs;
import jetbrains.ocelot.base.domCore.dom.DomWindow;
import jetbrains.ocelot.base.json.JsonObject;
import jetbrains.ocelot.base.json.JsonValue;
import jetbrains.ocelot.base.values.Color;

/**
 * The VFS over REST, on paths relative to the page, so calls go to the server it came from. An
 * entity's calls go to {@code /vfs/entities/owner/internal/...}, a workspace's to
 * {@code /vfs/workspaces/owner/internal/...} and the lists to {@code /vfs/...}; values go as JSON
 * with the VFS persisters.
 */
public class VfsRestService implements VfsService {
  private static final String ROOT = "/vfs/";
  private static final JsonPersister<AccessLevel> ACCESS_LEVEL = JsonPersisters.forEnum(AccessLevel.class);
  /**
   * This must stay below ACCESS_LEVEL: creating the persister initializes WorkspacePersister,
   * whose ACCESS field copies ACCESS_LEVEL, and that field would still be null if it were declared
   * later.
   */
  private static final JsonPersister<VfsWorkspaceViewModel> WORKSPACE = new WorkspacePersister();
  /**
   * These list persisters for access records are built once and shared by the workspace and entity
   * variants of the same call.
   */
  private static final JsonPersister<List<AccessRecord>> ACCESS_RECORDS = CollectionPersisters.listJsonPersister(AccessRecordPersister.INSTANCE);
  private static final JsonPersister<List<FutureAccessRecord>> FUTURE_ACCESS_RECORDS =
      CollectionPersisters.listJsonPersister(FutureAccessRecordPersister.INSTANCE);

  @Override
  public Async<List<VfsWorkspaceViewModel>> loadWorkspaces() {
    return HttpUtil.getRequest(ROOT + "workspaces", CollectionPersisters.listJsonPersister(WORKSPACE));
  }

  @Override
  public Async<VfsWorkspaceViewModel> loadWorkspace(VfsWorkspaceId id) {
    // An empty call suffix addresses the workspace itself, e.g. id "u1/w2" gives
    // "/vfs/workspaces/u1/w2"; deleteWorkspace uses the same path.
    return HttpUtil.getRequest(workspace(id, ""), WORKSPACE);
  }

  @Override
  public Async<VfsWorkspaceViewModel> createWorkspace(String name) {
    // The name goes as a JSON string body, and the answer is the created workspace as one JSON
    // object.
    return HttpUtil.postRequest(ROOT + "workspaces", name, JsonPersisters.STRING, WORKSPACE);
  }

  @Override
  public Async<Void> deleteWorkspace(VfsWorkspaceId id) {
    return HttpUtil.deleteRequest(workspace(id, ""));
  }

  @Override
  public Async<Void> renameWorkspace(VfsWorkspaceId id, String name) {
    // The new name is posted as a JSON string body, and the answer is discarded.
    return post(workspace(id, "/name"), name, JsonPersisters.STRING);
  }

  @Override
  public Async<Void> changeColor(VfsWorkspaceId id, Color color) {
    // The color is sent as the same hex string that WorkspacePersister writes for it.
    return post(workspace(id, "/color"), color.toHexColor(), JsonPersisters.STRING);
  }

  @Override
  public Async<AccessLevel> loadAccessLevel(VfsWorkspaceId workspaceId) {
    return HttpUtil.getRequest(workspace(workspaceId, "/access"), ACCESS_LEVEL);
  }

  @Override
  public Async<Void> changeAccessByUserId(VfsWorkspaceId workspaceId, String id, AccessLevel accessLevel) {
    // Both access variants share changeAccess and differ only in the path segment before the
    // encoded id or address.
    return changeAccess(workspace(workspaceId, "/access/users/"), id, accessLevel);
  }

  @Override
  public Async<Void> changeAccessByEmail(VfsWorkspaceId workspaceId, String email, AccessLevel accessLevel) {
    return changeAccess(workspace(workspaceId, "/access/emails/"), email, accessLevel);
  }

  @Override
  public Async<List<AccessRecord>> loadAccessRecords(VfsWorkspaceId workspaceId) {
    return HttpUtil.getRequest(workspace(workspaceId, "/accessRecords"), ACCESS_RECORDS);
  }

  @Override
  public Async<List<FutureAccessRecord>> loadFutureAccessRecords(VfsWorkspaceId workspaceId) {
    return HttpUtil.getRequest(workspace(workspaceId, "/futureAccessRecords"), FUTURE_ACCESS_RECORDS);
  }

  @Override
  public Async<LoadVfsFolderResponse> loadFolder(VfsEntityId id) {
    // Folder and file loads use separate suffixes and response persisters, so the caller must know
    // the entity's kind.
    return HttpUtil.getRequest(entity(id, "/folder"), LoadVfsFolderResponsePersister.INSTANCE);
  }

  @Override
  public Async<LoadVfsFileResponse> loadFile(VfsEntityId id) {
    return HttpUtil.getRequest(entity(id, "/file"), LoadVfsFileResponsePersister.INSTANCE);
  }

  @Override
  public Async<VfsEntityStatus> loadVfsEntityStatus(VfsEntityId id) {
    return HttpUtil.getRequest(entity(id, "/status"), JsonPersisters.forEnum(VfsEntityStatus.class));
  }

  @Override
  public Async<List<VfsFileViewModel>> loadShared() {
    // Shared entries are read with the file-only persister, so each element must be marked as a
    // file.
    return HttpUtil.getRequest(ROOT + "shared", CollectionPersisters.listJsonPersister(VfsFileViewModelPersister.INSTANCE));
  }

  @Override
  public Async<List<VfsEntityViewModel>> loadFavorites() {
    // Favorites, recent and search results may mix files and folders, so they use the general
    // persister, which picks the class for each element.
    return HttpUtil.getRequest(ROOT + "favorites", CollectionPersisters.listJsonPersister(VfsEntityViewModelPersister.INSTANCE));
  }

  @Override
  public Async<List<VfsEntityViewModel>> loadRecent() {
    return HttpUtil.getRequest(ROOT + "recent", CollectionPersisters.listJsonPersister(VfsEntityViewModelPersister.INSTANCE));
  }

  @Override
  public Async<List<VfsEntityViewModel>> search(String query) {
    // The query is encoded so characters such as '&' stay inside the parameter; "a&b" becomes
    // "a%26b".
    return HttpUtil.getRequest(ROOT + "search?query=" + DomWindow.encodeURIComponent(query),
        CollectionPersisters.listJsonPersister(VfsEntityViewModelPersister.INSTANCE));
  }

  @Override
  public Async<VfsEntityId> createFile(String fileName) {
    // Without a folder id, the file is created under /vfs/files, and the answer is the new file's
    // id as a JSON string.
    return HttpUtil.postRequest(ROOT + "files", fileName, JsonPersisters.STRING, VfsEntityIdPersister.INSTANCE);
  }

  @Override
  public Async<VfsEntityId> createFile(VfsEntityId id, String fileName) {
    // Here id is the folder that receives the new file, e.g. "/vfs/entities/u1/d3/files".
    return HttpUtil.postRequest(entity(id, "/files"), fileName, JsonPersisters.STRING, VfsEntityIdPersister.INSTANCE);
  }

  /**
   * A copy of from in the folder id.
   */
  @Override
  public Async<VfsEntityId> cloneFile(VfsEntityId id, VfsEntityId from) {
    // The source id is the request body, written as its "owner/internal" JSON string; the answer
    // is the copy's id.
    return HttpUtil.postRequest(entity(id, "/clones"), from, VfsEntityIdPersister.INSTANCE, VfsEntityIdPersister.INSTANCE);
  }

  @Override
  public Async<VfsEntityId> cloneFile(VfsEntityId from) {
    // The bodyless postRequest gives the raw response, which is parsed here into the new id.
    return HttpUtil.postRequest(entity(from, "/clone")).map(response -> HttpUtil.parse(response, VfsEntityIdPersister.INSTANCE));
  }

  @Override
  public Async<Void> moveFsEntity(VfsEntityId id, VfsEntityId to) {
    // The new parent id is the body; posting it to "/parent" moves the entity.
    return post(entity(id, "/parent"), to, VfsEntityIdPersister.INSTANCE);
  }

  @Override
  public Async<VfsEntityId> createFolder(VfsEntityId id, String folderName) {
    return HttpUtil.postRequest(entity(id, "/folders"), folderName, JsonPersisters.STRING, VfsEntityIdPersister.INSTANCE);
  }

  @Override
  public Async<Void> moveToTrash(VfsEntityId id) {
    // POST to "/trash" puts the entity in the trash and DELETE on the same path restores it, while
    // removeFromTrash sends DELETE to the entity's own path.
    return Asyncs.toVoid(HttpUtil.postRequest(entity(id, "/trash")));
  }

  @Override
  public Async<Void> restoreFromTrash(VfsEntityId id) {
    return HttpUtil.deleteRequest(entity(id, "/trash"));
  }

  @Override
  public Async<Void> removeFromTrash(VfsEntityId id) {
    return HttpUtil.deleteRequest(entity(id, ""));
  }

  @Override
  public Async<Void> changeAccessByEmail(VfsEntityId id, String email, AccessLevel accessLevel) {
    return changeAccess(entity(id, "/access/emails/"), email, accessLevel);
  }

  @Override
  public Async<Void> changeAccessByUserId(VfsEntityId id, String userId, AccessLevel accessLevel) {
    return changeAccess(entity(id, "/access/users/"), userId, accessLevel);
  }

  @Override
  public Async<List<AccessRecord>> getAccessRecords(VfsEntityId id) {
    return HttpUtil.getRequest(entity(id, "/accessRecords"), ACCESS_RECORDS);
  }

  @Override
  public Async<List<FutureAccessRecord>> getFutureAccessRecords(VfsEntityId id) {
    return HttpUtil.getRequest(entity(id, "/futureAccessRecords"), FUTURE_ACCESS_RECORDS);
  }

  @Override
  public Async<AccessLevel> getAccess(VfsEntityId id) {
    return HttpUtil.getRequest(entity(id, "/access"), ACCESS_LEVEL);
  }

  /**
   * An answer of null gives no ids.
   */
  @Override
  public Async<List<String>> getPublishedNotebookIds(VfsEntityId id) {
    // The list persister is wrapped as nullable so a JSON null answer can reach
    // PublishedNotebookIds.
    return HttpUtil.getRequest(entity(id, "/publishedNotebookIds"), JsonPersisters.nullable(CollectionPersisters.listJsonPersister(JsonPersisters.STRING)))
        .map(ids -> new PublishedNotebookIds(ids).getPublishedNotebookIds());
  }

  @Override
  public Async<AccessLevel> getFileStorageAccessLevel(VfsEntityId projectId, VfsEntityId fileStorageId) {
    // The storage id goes into the path unencoded; for project "u1/p1" and storage "u1/s2" the
    // path is "/vfs/entities/u1/p1/fileStorages/u1/s2/access".
    return HttpUtil.getRequest(entity(projectId, "/fileStorages/" + fileStorageId.toStringId() + "/access"), ACCESS_LEVEL);
  }

  @Override
  public Async<Void> setFileStorageAccessLevel(VfsEntityId projectId, VfsEntityId fileStorageId, AccessLevel accessLevel) {
    // Setting uses the same path as reading, with the level as the body.
    return post(entity(projectId, "/fileStorages/" + fileStorageId.toStringId() + "/access"), accessLevel, ACCESS_LEVEL);
  }

  @Override
  public Async<Void> addToRecent(VfsEntityId id) {
    // Recent and favorite updates send no body and ignore the response.
    return Asyncs.toVoid(HttpUtil.postRequest(entity(id, "/recent")));
  }

  @Override
  public Async<Void> toggleFavorite(VfsEntityId id) {
    return Asyncs.toVoid(HttpUtil.postRequest(entity(id, "/toggleFavorite")));
  }

  @Override
  public Async<Void> setRunInBackground(VfsEntityId id, boolean value) {
    // The flag goes as a JSON boolean body.
    return post(entity(id, "/runInBackground"), value, JsonPersisters.BOOLEAN);
  }

  /**
   * Null sets no instance type.
   */
  @Override
  public Async<Void> setInstanceTypeId(VfsEntityId id, InstanceTypeId instanceTypeId) {
    // The id is serialized to a string first, and the nullable string persister lets a null id go
    // as the body.
    return post(entity(id, "/instanceTypeId"), InstanceTypeIdPersister.INSTANCE.serialize(instanceTypeId), JsonPersisters.nullable(JsonPersisters.STRING));
  }

  @Override
  public Async<Void> setKernelType(VfsEntityId id, KernelType kernelType) {
    return post(entity(id, "/kernelType"), kernelType, JsonPersisters.forEnum(KernelType.class));
  }

  @Override
  public Async<Void> setName(VfsEntityId id, String name) {
    // Entity rename uses "/name" like the workspace rename, but under the entity path.
    return post(entity(id, "/name"), name, JsonPersisters.STRING);
  }

  @Override
  public Async<List<VfsFile>> loadAllFiles() {
    // The answers are view models and only their files are kept, so the access level, favorite
    // flag and canBeShared are dropped.
    return HttpUtil.getRequest(ROOT + "files", CollectionPersisters.listJsonPersister(VfsFileViewModelPersister.INSTANCE)).map(models -> {
      List<VfsFile> files = new ArrayList<>();
      for (VfsFileViewModel model : models) {
        files.add(model.getVfsFile());
      }
      return files;
    });
  }

  /**
   * Builds an entity path: id "u1/f9" with call "/status" gives "/vfs/entities/u1/f9/status". The
   * call suffix must start with '/' or be empty.
   */
  private static String entity(VfsEntityId id, String call) {
    return ROOT + "entities/" + id.toStringId() + call;
  }

  /**
   * Has the same shape as entity, but under "workspaces/".
   */
  private static String workspace(VfsWorkspaceId id, String call) {
    return ROOT + "workspaces/" + id.toStringId() + call;
  }

  /**
   * Sets the access of the user or e-mail address that ends the path.
   */
  private static Async<Void> changeAccess(String path, String who, AccessLevel accessLevel) {
    return post(path + DomWindow.encodeURIComponent(who), accessLevel, ACCESS_LEVEL);
  }

  private static <T> Async<Void> post(String path, T value, JsonPersister<T> persister) {
    // The response is turned into a void result, so only success or failure reaches the caller.
    return Asyncs.toVoid(HttpUtil.postRequest(path, value, persister));
  }

  /**
   * A workspace as one JSON object; its color as "#rrggbb".
   */
  private static final class WorkspacePersister extends JsonPersisterBase<VfsWorkspaceViewModel> {
    /**
     * The workspace id is written as its string form and rebuilt with VfsWorkspaceId.fromString.
     */
    private static final FieldSpec<String> ID = new FieldSpec<>("id", JsonPersisters.STRING);
    private static final FieldSpec<VfsEntityId> HOME_FOLDER_ID = new FieldSpec<>("homeFolderId", VfsEntityIdPersister.INSTANCE);
    private static final FieldSpec<VfsEntityId> TRASH_FOLDER_ID = new FieldSpec<>("trashFolderId", VfsEntityIdPersister.INSTANCE);
    private static final FieldSpec<String> NAME = new FieldSpec<>("name", JsonPersisters.STRING);
    private static final FieldSpec<Boolean> DEFAULT = new FieldSpec<>("default", JsonPersisters.BOOLEAN);
    private static final FieldSpec<String> COLOR = new FieldSpec<>("color", JsonPersisters.STRING);
    private static final FieldSpec<UserPublicInfo> OWNER = new FieldSpec<>("owner", UserPublicInfoPersister.INSTANCE);
    /**
     * This field reuses the outer enum persister, which is why that field must be set before
     * WORKSPACE.
     */
    private static final FieldSpec<AccessLevel> ACCESS = new FieldSpec<>("accessLevel", ACCESS_LEVEL);

    @Override
    public JsonValue toJson(VfsWorkspaceViewModel value) {
      JsonObject json = new JsonObject();
      writeField(value.getVfsWorkspaceId().toStringId(), json, ID);
      writeField(value.getHomeFolderId(), json, HOME_FOLDER_ID);
      writeField(value.getTrashFolderId(), json, TRASH_FOLDER_ID);
      writeField(value.getName(), json, NAME);
      writeField(value.isDefault(), json, DEFAULT);
      writeField(value.getColor().toHexColor(), json, COLOR);
      writeField(value.getOwner(), json, OWNER);
      writeField(value.getAccessLevel(), json, ACCESS);
      return json;
    }

    @Override
    public VfsWorkspaceViewModel fromJson(JsonValue value) {
      JsonObject json = (JsonObject) value;
      // The color must be "#" followed by six hex digits; "#1a2b3c" gives red 0x1a = 26, green
      // 0x2b = 43 and blue 0x3c = 60. A shorter string throws StringIndexOutOfBoundsException, and
      // a non-hex digit throws NumberFormatException.
      String color = readField(json, COLOR);
      return new VfsWorkspaceViewModel(VfsWorkspaceId.fromString(readField(json, ID)), readField(json, HOME_FOLDER_ID),
          readField(json, TRASH_FOLDER_ID), readField(json, NAME), readField(json, DEFAULT),
          new Color(Integer.parseInt(color.substring(1, 3), 16), Integer.parseInt(color.substring(3, 5), 16), Integer.parseInt(color.substring(5, 7), 16)),
          readField(json, OWNER), readField(json, ACCESS));
    }
  }
}
