/*
 * Round-trips file and folder load responses through their JSON persisters. The file test checks
 * each field of a file view model. The folder test checks a null parent and a null instance type,
 * an empty breadcrumb, and a children list that mixes a file and a folder. Each child must keep
 * its concrete type and its position.
 */
package jetbrains.datalore.platform.services.vfs.shared.service.persisters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import jetbrains.datalore.platform.services.instanceType.InstanceTypeId;
import jetbrains.datalore.platform.services.kernelType.KernelType;
import jetbrains.datalore.platform.services.vfs.shared.model.api.AccessLevel;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityId;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsFile;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsFileViewModel;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsFolder;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsFolderViewModel;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsWorkspaceId;
import jetbrains.datalore.platform.services.vfs.shared.service.LoadVfsFileResponse;
import jetbrains.datalore.platform.services.vfs.shared.service.LoadVfsFolderResponse;
import org.junit.Test;

public class LoadVfsResponsePersistersTest {
  /**
   * HOME is the parent of every file built by file() and of the sub folder.
   */
  private static final VfsWorkspaceId WORKSPACE = new VfsWorkspaceId("u1", "w1");
  private static final VfsEntityId HOME = new VfsEntityId("u1", "home");

  /**
   * Builds a file named id plus ".ipynb", with modification time 17, the given instance type
   * (which may be null), write access and every boolean argument set to true.
   */
  private static VfsFileViewModel file(String id, InstanceTypeId instanceType) {
    return new VfsFileViewModel(new VfsFile(new VfsEntityId("u1", id), HOME, WORKSPACE, id + ".ipynb", 17L,
        KernelType.DATALORE, instanceType, true), AccessLevel.WRITE, true, true);
  }

  @Test
  public void fileResponseRoundTrips() {
    LoadVfsFileResponsePersister persister = LoadVfsFileResponsePersister.INSTANCE;
    // The response wraps a single view model, and getVfsEntity unwraps it after the round trip.
    VfsFileViewModel back = persister.deserialize(persister.serialize(new LoadVfsFileResponse(file("f1", new InstanceTypeId("gpu"))))).getVfsEntity();
    assertEquals(new VfsEntityId("u1", "f1"), back.getId());
    assertEquals(HOME, back.getParentId());
    assertEquals(WORKSPACE, back.getWorkspaceId());
    assertEquals(17L, back.getModificationTime());
    assertEquals(KernelType.DATALORE, back.getKernelType());
    assertEquals(new InstanceTypeId("gpu"), back.getInstanceTypeId());
    // All three flags were built as true, so one combined assertion covers them.
    assertTrue(back.isRunInBackground() && back.canBeShared() && back.isFavorite());
    assertEquals(AccessLevel.WRITE, back.getAccessLevel());
  }

  @Test
  public void folderResponseKeepsKindsAndOrderOfItsLists() {
    // Home has a null parent and false for its boolean, so nulls and false values go through the
    // round trip too.
    VfsFolderViewModel home = new VfsFolderViewModel(new VfsFolder(HOME, null, WORKSPACE, "Home", 5L), AccessLevel.READ, false);
    VfsFolderViewModel sub = new VfsFolderViewModel(new VfsFolder(new VfsEntityId("u1", "sub"), HOME, WORKSPACE, "Sub", 6L), AccessLevel.READ, false);
    LoadVfsFolderResponsePersister persister = LoadVfsFolderResponsePersister.INSTANCE;
    // An empty breadcrumb and children in the order file then folder.
    LoadVfsFolderResponse back = persister.deserialize(persister.serialize(
        new LoadVfsFolderResponse(home, Collections.emptyList(), Arrays.asList(file("f1", null), sub))));

    assertNull(back.getVfsEntity().getParentId());
    assertEquals("Home", back.getVfsEntity().getName());
    assertFalse(back.getVfsEntity().canBeShared());
    assertTrue(back.getBreadcrumb().isEmpty());
    // This cast, and the one for the second child, only succeed if the persister restored each
    // child's concrete view-model type in the original order.
    VfsFileViewModel child = (VfsFileViewModel) back.getChildren().get(0);
    // A file built with no instance type still has none after the round trip.
    assertNull(child.getInstanceTypeId());
    assertEquals("f1.ipynb", child.getName());
    assertEquals("Sub", ((VfsFolderViewModel) back.getChildren().get(1)).getVfsFolder().getName());
  }
}
