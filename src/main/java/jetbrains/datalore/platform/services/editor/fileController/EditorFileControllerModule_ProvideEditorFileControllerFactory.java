/*
 * Dagger factory for the editor file controller: it holds one Provider per constructor argument
 * and, on each get(), pulls a fresh value from each and passes them to the module's static
 * provider. The static create and provideEditorFileController methods let callers build the
 * factory or the controller directly without an instance.
 */
package jetbrains.datalore.platform.services.editor.fileController;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import jetbrains.datalore.platform.services.vfs.shared.service.VfsService;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

public final class EditorFileControllerModule_ProvideEditorFileControllerFactory implements Factory<EditorFileController> {
  /**
   * Kept apart from the output provider because both carry the same WrapperContext type and differ
   * only by qualifier.
   */
  private final Provider<WrapperContext> inputWrapperContextProvider;
  private final Provider<WrapperContext> outputWrapperContextProvider;
  private final Provider<VfsService> vfsServiceProvider;

  public EditorFileControllerModule_ProvideEditorFileControllerFactory(
      Provider<WrapperContext> inputWrapperContextProvider,
      Provider<WrapperContext> outputWrapperContextProvider,
      Provider<VfsService> vfsServiceProvider) {
    this.inputWrapperContextProvider = inputWrapperContextProvider;
    this.outputWrapperContextProvider = outputWrapperContextProvider;
    this.vfsServiceProvider = vfsServiceProvider;
  }

  @Override
  public EditorFileController get() {
    // Each call asks all three providers again and returns a new controller.
    return provideEditorFileController(inputWrapperContextProvider.get(), outputWrapperContextProvider.get(), vfsServiceProvider.get());
  }

  public static EditorFileControllerModule_ProvideEditorFileControllerFactory create(
      Provider<WrapperContext> inputWrapperContextProvider,
      Provider<WrapperContext> outputWrapperContextProvider,
      Provider<VfsService> vfsServiceProvider) {
    return new EditorFileControllerModule_ProvideEditorFileControllerFactory(inputWrapperContextProvider, outputWrapperContextProvider, vfsServiceProvider);
  }

  public static EditorFileController provideEditorFileController(
      WrapperContext inputWrapperContext,
      WrapperContext outputWrapperContext,
      VfsService vfsService) {
    // A null from the module method is turned into an exception carrying this message instead of
    // being returned.
    return Preconditions.checkNotNull(EditorFileControllerModule.provideEditorFileController(inputWrapperContext, outputWrapperContext, vfsService), "Cannot return null from a non-@Nullable @Provides method");
  }
}
