/*
 * Supplies a new UpdatableIdCompressor on each call, giving each caller its own compressor
 * instance.
 */
package jetbrains.ocelot.ot.model.ot.persistence.id;

import jetbrains.ocelot.base.function.Supplier;

public class DefaultServerIdCompressorSupplier implements Supplier<IdCompressor>{
    @Override
    public IdCompressor get() {
        return new UpdatableIdCompressor();
    }
}
