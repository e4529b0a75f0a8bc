/*
 * Asynchronous API for a virtual file system of workspaces, folders and files: every method
 * returns an Async that later yields a result, or Void when there is none. Workspaces are
 * addressed by VfsWorkspaceId, files and folders by VfsEntityId, and access can be read and
 * changed at both levels, with grants by user id reported as access records and grants by email as
 * future access records. Folder and file loads return the response types declared beside this
 * interface.
 */
package jetbrains.datalore.platform.services.vfs.shared.service;

import java.util.List;

import jetbrains.datalore.platform.services.instanceType.InstanceTypeId;
import jetbrains.datalore.platform.services.kernelType.KernelType;
import jetbrains.datalore.platform.services.vfs.shared.model.api.AccessLevel;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityId;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityStatus;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityViewModel;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsFile;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsFileViewModel;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsWorkspaceId;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsWorkspaceViewModel;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.values.Color;

public interface VfsService {
    Async<List<VfsWorkspaceViewModel>> loadWorkspaces();

    Async<VfsWorkspaceViewModel> loadWorkspace(VfsWorkspaceId id);

    Async<VfsWorkspaceViewModel> createWorkspace(String name);

    Async<Void> deleteWorkspace(VfsWorkspaceId id);

    Async<Void> renameWorkspace(VfsWorkspaceId id, String name);

    Async<Void> changeColor(VfsWorkspaceId id, Color color);

    Async<AccessLevel> loadAccessLevel(VfsWorkspaceId workspaceId);

    /**
     * The workspace and entity variants of changeAccessByUserId and changeAccessByEmail share
     * names and differ only in the id type, so the compile-time type of the first argument picks
     * the overload.
     */
    Async<Void> changeAccessByUserId(VfsWorkspaceId workspaceId, String id, AccessLevel accessLevel);

    Async<Void> changeAccessByEmail(VfsWorkspaceId workspaceId, String email, AccessLevel accessLevel);

    /**
     * Workspace access lists come from these load methods; the entity equivalents further down are
     * named get instead but return the same record types.
     */
    Async<List<AccessRecord>> loadAccessRecords(VfsWorkspaceId workspaceId);

    Async<List<FutureAccessRecord>> loadFutureAccessRecords(VfsWorkspaceId workspaceId);

    Async<LoadVfsFolderResponse> loadFolder(VfsEntityId id);

    Async<LoadVfsFileResponse> loadFile(VfsEntityId id);

    Async<VfsEntityStatus> loadVfsEntityStatus(VfsEntityId id);

    Async<List<VfsFileViewModel>> loadShared();

    Async<List<VfsEntityViewModel>> loadFavorites();

    Async<List<VfsEntityViewModel>> loadRecent();

    Async<List<VfsEntityViewModel>> search(String query);

    /**
     * Both createFile overloads yield a VfsEntityId; one takes only a name, the other an entity id
     * before the name.
     */
    Async<VfsEntityId> createFile(String fileName);

    Async<VfsEntityId> createFile(VfsEntityId id, String fileName);

    /**
     * In the two-argument cloneFile the source is the second parameter, named from; the
     * one-argument form takes only that source.
     */
    Async<VfsEntityId> cloneFile(VfsEntityId id, VfsEntityId from);

    Async<VfsEntityId> cloneFile(VfsEntityId from);

    Async<Void> moveFsEntity(VfsEntityId id, VfsEntityId to);

    Async<VfsEntityId> createFolder(VfsEntityId id, String folderName);

    Async<Void> moveToTrash(VfsEntityId id);

    Async<Void> restoreFromTrash(VfsEntityId id);

    Async<Void> removeFromTrash(VfsEntityId id);

    Async<Void> changeAccessByEmail(VfsEntityId id, String email, AccessLevel accessLevel);

    Async<Void> changeAccessByUserId(VfsEntityId id, String userId, AccessLevel accessLevel);

    Async<List<AccessRecord>> getAccessRecords(VfsEntityId id);

    Async<List<FutureAccessRecord>> getFutureAccessRecords(VfsEntityId id);

    Async<AccessLevel> getAccess(VfsEntityId id);

    Async<List<String>> getPublishedNotebookIds(VfsEntityId id);

    /**
     * Both file-storage access methods take the project id first and the file-storage id second;
     * swapping them still compiles, since both are VfsEntityId.
     */
    Async<AccessLevel> getFileStorageAccessLevel(VfsEntityId projectId, VfsEntityId fileStorageId);

    Async<Void> setFileStorageAccessLevel(VfsEntityId projectId, VfsEntityId fileStorageId, AccessLevel accessLevel);

    Async<Void> addToRecent(VfsEntityId id);

    Async<Void> toggleFavorite(VfsEntityId id);

    Async<Void> setRunInBackground(VfsEntityId id, boolean value);

    Async<Void> setInstanceTypeId(VfsEntityId id, InstanceTypeId instanceTypeId);

    Async<Void> setKernelType(VfsEntityId id, KernelType kernelType);

    Async<Void> setName(VfsEntityId id, String name);

    Async<List<VfsFile>> loadAllFiles();
}
