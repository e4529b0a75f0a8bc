/*
 * Registers with an RPC persistent context the persisters for the types that cross the computation
 * service boundary. These are the file ids, the access-denied error, the kernel type and the
 * instance type id. register mutates the given context and returns it, so it can be chained while
 * the context is being built.
 */
package jetbrains.datalore.platform.services.computationTransport.protocol;

import jetbrains.datalore.platform.services.instanceType.InstanceTypeId;
import jetbrains.datalore.platform.services.instanceType.persistence.InstanceTypeIdPersister;
import jetbrains.datalore.platform.services.kernelType.KernelType;
import jetbrains.datalore.platform.services.vfs.shared.AccessDeniedException;
import jetbrains.datalore.platform.services.vfs.shared.AccessDeniedExceptionPersister;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityId;
import jetbrains.datalore.platform.services.vfs.shared.model.api.persisters.VfsEntityIdPersister;
import jetbrains.ocelot.base.persister.Persisters;
import jetbrains.ocelot.ot.rpc.persistence.RpcPersistentContext;

public final class ComputationServicePersisters {

    @SuppressWarnings("unchecked")
    public static RpcPersistentContext register(RpcPersistentContext ctx) {
        ctx.register(VfsEntityId.class, VfsEntityIdPersister.INSTANCE);
        ctx.register(AccessDeniedException.class, new AccessDeniedExceptionPersister());
        // KernelType goes through the generic enum persister, which is also given
        // KernelType.DATALORE.
        ctx.register(KernelType.class, Persisters.enumPersister(KernelType.class, KernelType.DATALORE));
        ctx.register(InstanceTypeId.class, InstanceTypeIdPersister.INSTANCE);
        return ctx;
    }

    /**
     * Static-only holder; it is never instantiated.
     */
    private ComputationServicePersisters() {
    }
}
