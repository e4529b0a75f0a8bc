/*
 * Dagger module that adds the output model's wrapper factories to the set bound under the
 * output-factories qualifier. Each node factory maps one concept id to the constructor that wraps
 * such a node, and the entity factory does the same for the output root entity.
 */
package jetbrains.datalore.notebook.common.modelFactories;

import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoSet;

import jetbrains.datalore.notebook.common.wrapperContextFactory.OutputWrapperFactories;
import jetbrains.datalore.notebook.common.wrapperContextFactory.WrapperFactories;
import jetbrains.datalore.platform.services.outputModel.BlockListOutput;
import jetbrains.datalore.platform.services.outputModel.DataloreContentOutput;
import jetbrains.datalore.platform.services.outputModel.OutputRepr;
import jetbrains.datalore.platform.services.outputModel.PythonBlockOutput;
import jetbrains.ocelot.ot.model.wrapper.TypeMappingNodeFactory;

/**
 * The wrapper factories of the output model: the output root, its block list, the Python block
 * outputs and their value representations.
 */
@Module
public final class OutputWrapperFactoriesModule {
  @OutputWrapperFactories
  @Provides
  @IntoSet
  public static WrapperFactories provideWrapperFactories() {
    // The entity factory returns null for any entity whose concept is not the output root's.
    return WrapperFactories.builder()
        .addNodeWrapperFactory(new TypeMappingNodeFactory(new TypeMappingNodeFactory.Type<>(BlockListOutput.CONCEPT_ID, BlockListOutput::new)))
        .addNodeWrapperFactory(new TypeMappingNodeFactory(new TypeMappingNodeFactory.Type<>(PythonBlockOutput.CONCEPT_ID, PythonBlockOutput::new)))
        .addNodeWrapperFactory(new TypeMappingNodeFactory(new TypeMappingNodeFactory.Type<>(OutputRepr.CONCEPT_ID, OutputRepr::new)))
        .addEntityWrapperFactory((ctx, e) -> DataloreContentOutput.CONCEPT_ID.equals(e.getConceptId()) ? new DataloreContentOutput(ctx, e) : null)
        .build();
  }

  /**
   * The provider method is static, so Dagger never needs an instance of the module.
   */
  private OutputWrapperFactoriesModule() {
  }
}
