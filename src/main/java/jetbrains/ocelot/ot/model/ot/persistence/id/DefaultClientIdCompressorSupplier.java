/*
 * Supplies a fresh DefaultSelfUpdatingIdCompressor with an empty dictionary on each call, so each
 * caller gets separate shortcut state.
 */
package jetbrains.ocelot.ot.model.ot.persistence.id;

import jetbrains.ocelot.base.function.Supplier;

public class DefaultClientIdCompressorSupplier implements Supplier<IdCompressor> {
    @Override
    public IdCompressor get() {
        return new DefaultSelfUpdatingIdCompressor();
    }
}
