/*
 * Dagger module that binds the editor file controller and its VFS service in the client-context
 * scope, wiring the input and output wrapper contexts by qualifier into the controller's
 * constructor.
 */
package jetbrains.datalore.platform.services.editor.fileController;

import dagger.Module;
import dagger.Provides;

import jetbrains.datalore.platform.services.qualifier.inputContext.InputContext;
import jetbrains.datalore.platform.services.qualifier.outputContext.OutputContext;
import jetbrains.datalore.platform.services.scope.clientContext.ClientContextScope;
import jetbrains.datalore.platform.services.vfs.shared.rest.VfsRestService;
import jetbrains.datalore.platform.services.vfs.shared.service.VfsService;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

@Module
public final class EditorFileControllerModule {
  @Provides
  @ClientContextScope
  static EditorFileController provideEditorFileController(
      @InputContext WrapperContext inputWrapperContext,
      @OutputContext WrapperContext outputWrapperContext,
      VfsService vfsService) {
    return new EditorFileController(inputWrapperContext, outputWrapperContext, vfsService);
  }

  @Provides
  @ClientContextScope
  static VfsService provideVfsService() {
    // The VFS service used here is the REST-backed implementation.
    return new VfsRestService();
  }

  /**
   * Only the static provider methods are used, so no instance is needed.
   */
  private EditorFileControllerModule() {}
}
