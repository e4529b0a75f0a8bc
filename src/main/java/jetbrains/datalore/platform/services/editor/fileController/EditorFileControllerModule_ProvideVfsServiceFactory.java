/*
 * Dagger factory for VfsService that keeps no state, so one shared instance serves every create()
 * call and each get() asks the module for a new service.
 */
package jetbrains.datalore.platform.services.editor.fileController;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import jetbrains.datalore.platform.services.vfs.shared.service.VfsService;

public final class EditorFileControllerModule_ProvideVfsServiceFactory implements Factory<VfsService> {
  private static final EditorFileControllerModule_ProvideVfsServiceFactory INSTANCE = new EditorFileControllerModule_ProvideVfsServiceFactory();

  @Override
  public VfsService get() {
    return provideVfsService();
  }

  public static EditorFileControllerModule_ProvideVfsServiceFactory create() {
    return INSTANCE;
  }

  public static VfsService provideVfsService() {
    // Throws with this message if the module ever returns null.
    return Preconditions.checkNotNull(EditorFileControllerModule.provideVfsService(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
