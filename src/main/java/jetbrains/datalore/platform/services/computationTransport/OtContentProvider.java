/*
 * Loads content roots over OT from a wrapper context, on one event dispatch thread. Each public
 * constructor first schedules periodic garbage collection of the context, and both then delegate
 * to the private constructor. Loads go through a ref-counting root loader with a fixed timeout.
 * The provider owns the context: dispose stops the GC schedule and then disposes the context.
 */
package jetbrains.datalore.platform.services.computationTransport;

import javax.annotation.Nonnull;

import jetbrains.datalore.platform.services.util.RegisteredRef;
import jetbrains.datalore.platform.services.util.wrapper.RefCountingRootLoader;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.edt.EventDispatchThread;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.wrapper.EntityWrapper;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

/**
 * Connect computation to content by OT
 */
@SuppressWarnings("UnusedReturnValue")
public class OtContentProvider implements ContentProvider{
    private final WrapperContext myContext;
    private final EventDispatchThread myEdt;
    private final Registration myContextGcReg;
    private final int myLoadTimeout;
    private final RefCountingRootLoader myRootLoader;

    /**
     * Uses the default GC period of WrapperContext.scheduleGc; the timeout is given in
     * milliseconds.
     */
    public OtContentProvider(@Nonnull WrapperContext context, @Nonnull EventDispatchThread edt, int loadTimeoutMs) {
        this(context, edt, WrapperContext.scheduleGc(context, edt), loadTimeoutMs);
    }

    /**
     * Same as the other public constructor, but with an explicit GC period in milliseconds.
     */
    public OtContentProvider(@Nonnull WrapperContext context,
                             @Nonnull EventDispatchThread edt,
                             int loadTimeoutMs,
                             int gcPeriodMillis) {
        this(context, edt, WrapperContext.scheduleGc(context, edt, gcPeriodMillis), loadTimeoutMs);
    }

    /**
     * Receives the GC registration already made, so dispose can cancel it. The root loader shares
     * the same context and thread.
     */
    private OtContentProvider(WrapperContext context, EventDispatchThread edt, Registration contextGcReg, int loadTimeout) {
        myContext = context;
        myEdt = edt;
        myContextGcReg = contextGcReg;
        myLoadTimeout = loadTimeout;
        myRootLoader = new RefCountingRootLoader(context, edt);
    }

    /**
     * The GC schedule is removed before the context is disposed, so no scheduled GC runs against a
     * disposed context.
     */
    @Override
    public void dispose() {
        myContextGcReg.remove();
        myContext.dispose();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public <ContentT extends EntityWrapper<?>> Async<RegisteredRef<ContentT>> loadContent(final EntityId contentId) {
        // The load is scheduled onto the event dispatch thread, and the result is flattened into a
        // single Async of the registered reference. The loader is therefore only ever touched from
        // that thread.
        return myEdt.flatScheduleAsync(() -> myRootLoader.<ContentT>load(contentId, myLoadTimeout));
    }
}
