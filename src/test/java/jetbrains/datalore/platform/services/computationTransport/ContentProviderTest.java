/*
 * Tests two content providers that load a root Checkpoints entity by id and hand it out as a
 * RegisteredRef whose removal unloads the root. The wrapper-context provider delivers its ref at
 * once on the calling thread. The OT provider works on an event dispatch thread, so its loads and
 * any reads of the entity context are bridged back to the test thread through futures with a
 * five-second limit. The OT provider keeps a shared root loaded until the last ref handed out for
 * it is removed.
 */
package jetbrains.datalore.platform.services.computationTransport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import jetbrains.datalore.platform.services.fileSystem.ot.model.Checkpoints;
import jetbrains.datalore.platform.services.fileSystem.ot.model.PlatformFsEntityWrapperFactory;
import jetbrains.datalore.platform.services.util.RegisteredRef;
import jetbrains.ocelot.base.edt.EventDispatchThread;
import jetbrains.ocelot.base.edt.server.ExecutorEdtManager;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;
import org.junit.Test;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class ContentProviderTest {
  private final WrapperContext myContext = new WrapperContext();

  /**
   * Called on the test thread in the first test and on the event thread in the second, where the
   * OT provider also uses the context.
   */
  private Checkpoints addRoot() {
    myContext.addEntityWrapperFactory(new PlatformFsEntityWrapperFactory());
    Checkpoints root = new Checkpoints(myContext);
    myContext.getRoots().add(root);
    return root;
  }

  @Test
  public void wrapperContextProviderUnloadsTheRootWhenItsRefIsRemoved() {
    Checkpoints root = addRoot();
    List<RegisteredRef<Checkpoints>> refs = new ArrayList<>();
    // The ref is delivered before loadContent returns, which is why refs.get(0) can be read on the
    // next line.
    new WrapperContextContentProvider(myContext).<Checkpoints>loadContent(root.getId()).onSuccess(refs::add);
    assertSame(root, refs.get(0).get());
    refs.get(0).remove();
    assertNull(myContext.getEntityContext().getRoot(root.getId()));
  }

  @Test
  public void otProviderUnloadsTheRootWhenItsLastRefIsRemoved() throws Exception {
    ExecutorEdtManager edtManager = new ExecutorEdtManager("content");
    EventDispatchThread edt = edtManager.getEdt();
    try {
      EntityId id = call(edt, () -> addRoot().getId());
      OtContentProvider provider = new OtContentProvider(myContext, edt, 1000);
      RegisteredRef<Checkpoints> first = load(provider, id);
      RegisteredRef<Checkpoints> second = load(provider, id);
      assertSame(first.get(), second.get());
      EntityContext entities = myContext.getEntityContext();
      first.remove();
      // With one of the two refs removed the root is still loaded, and the lookup runs on the
      // event thread like every other context access here.
      assertNotNull(call(edt, () -> entities.getRoot(id)));
      second.remove();
      assertNull(call(edt, () -> entities.getRoot(id)));
      // The provider is disposed while the event thread is still running; the finally block stops
      // the thread even when an assertion fails first.
      provider.dispose();
    } finally {
      edtManager.finish();
    }
  }

  /**
   * Blocks the test thread until the provider answers, completing the future with the ref or with
   * the failure. If no answer comes, get throws a TimeoutException after five seconds.
   */
  private static RegisteredRef<Checkpoints> load(ContentProvider provider, EntityId id) throws Exception {
    CompletableFuture<RegisteredRef<Checkpoints>> result = new CompletableFuture<>();
    provider.<Checkpoints>loadContent(id).onResult(result::complete, result::completeExceptionally);
    return result.get(5, TimeUnit.SECONDS);
  }

  /**
   * Runs the task on the event thread and returns its value to the caller. If the task throws, the
   * future is never completed, so the caller sees a five-second timeout instead of the original
   * exception.
   */
  private static <T> T call(EventDispatchThread edt, Supplier<T> task) throws Exception {
    CompletableFuture<T> result = new CompletableFuture<>();
    edt.schedule(() -> result.complete(task.get()));
    return result.get(5, TimeUnit.SECONDS);
  }
}
