/*
 * Supplies no compressor: get returns null, and a CompressingIdPersister given null passes values
 * through uncompressed.
 */
package jetbrains.ocelot.ot.model.ot.persistence.id;

import jetbrains.ocelot.base.function.Supplier;

public class NullIdCompressorSupplier implements Supplier<IdCompressor> {
    @Override
    public IdCompressor get() {
        return null;
    }
}
