/*
 * Registers named browser jobs, each driving an editor session against the notebook server that
 * the page's query string points to through its socket parameter. A job gets a Done: the helper
 * then() chains Async steps so each step runs inside done.guard and any failed Async goes to
 * done.fail. A job ends with done.pass, or with done.last for the failing load. Two plain HTTP
 * endpoints on the page's origin support the jobs. /run executes code in a file's kernel, and
 * /heartbeat reports the last heartbeat the server received for a file.
 */
package editorexample;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jetbrains.datalore.base.json.persister.JsonPersisters;
import jetbrains.datalore.notebook.common.content.NotebookContent;
import jetbrains.datalore.platform.services.computationTransport.client.ComputationManager;
import jetbrains.datalore.platform.services.editor.fileController.EditorFileController;
import jetbrains.datalore.platform.services.httpUtil.HttpUtil;
import jetbrains.datalore.platform.services.inputModel.Worksheet;
import jetbrains.datalore.platform.services.inputModel.block.Block;
import jetbrains.datalore.platform.services.inputModel.block.TextBlock;
import jetbrains.datalore.platform.services.instanceType.InstanceTypeId;
import jetbrains.datalore.platform.services.vfs.shared.model.api.AccessLevel;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityId;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityStatus;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsFile;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.domCore.BrowserJobs.Done;
import jetbrains.ocelot.base.domCore.BrowserJobs.Job;
import jetbrains.ocelot.base.domCore.dom.DomWindow;
import jetbrains.ocelot.base.domCore.js.QueryString;
import jetbrains.ocelot.ot.model.entity.EntityId;

import org.teavm.jso.JSBody;

/**
 * The editor page's session against the notebook server's stand-in that the test started; the
 * stand-in serves {@link #FILES}, the first with WRITE access and one published notebook.
 */
public final class EditorJobs {
  /**
   * Each job uses its own entry: load uses index 0, fileSettings 1, cloneFile 2,
   * computationManager 3 and otEngine 4. VfsEntityId.fromString reads each entry as owner/name, so
   * the renames, runs and favorites of one job leave the other jobs' files alone.
   */
  public static final String[] FILES = {"ann/load", "ann/settings", "ann/clone", "ann/compute", "ann/engine"};

  /**
   * Adds one entry per job under its name; an entry already in the map under the same name is
   * overwritten.
   */
  public static void register(Map<String, Job> jobs) {
    jobs.put("editorLoad", EditorJobs::load);
    jobs.put("editorLoadUnknownFile", EditorJobs::loadUnknownFile);
    jobs.put("editorFileSettings", EditorJobs::fileSettings);
    jobs.put("editorCloneFile", EditorJobs::cloneFile);
    jobs.put("computationManager", EditorJobs::computationManager);
    jobs.put("otEngine", EditorJobs::otEngine);
  }

  /**
   * Gives location.search exactly as the browser returns it, which QueryString.parse then reads
   * for the socket parameter.
   */
  @JSBody(script = "return location.search;")
  private static native String search();

  /**
   * From now on, counts the page's 15 s intervals that are set and not yet cleared.
   */
  @JSBody(script = "window.heartbeatIntervals = {}; var set = window.setInterval, clear = window.clearInterval;"
      + " window.setInterval = function(f, d) { var id = set(f, d); if (d === 15000) heartbeatIntervals[id] = true; return id; };"
      + " window.clearInterval = function(id) { delete heartbeatIntervals[id]; clear(id); };")
  private static native void countHeartbeatIntervals();

  /**
   * Only valid after countHeartbeatIntervals has run; before that window.heartbeatIntervals is
   * undefined and Object.keys throws.
   */
  @JSBody(script = "return Object.keys(window.heartbeatIntervals).length;")
  private static native int heartbeatIntervals();

  /**
   * A session whose controller loads the file, then connects.
   */
  private static EditorSession session(String file, Done done, Runnable loaded) {
    // The load is requested first and start is called after it. The session comes back at once,
    // before loaded runs, so callers keep it in a one-element array to reach it from inside
    // loaded.
    EditorSession session = new EditorSession(QueryString.parse(search()).getParameter("socket"));
    session.getController().load(VfsEntityId.fromString(file)).onResult(v -> done.guard(loaded), done::fail);
    session.start();
    return session;
  }

  /**
   * Runs next with the Async's value inside done.guard, so an assertion error in next fails the
   * job instead of escaping the callback.
   */
  private static <T> void then(Done done, Async<T> async, jetbrains.ocelot.base.function.Consumer<T> next) {
    async.onResult(value -> done.guard(() -> next.accept(value)), done::fail);
  }

  private static Async<String> run(String file, String code) {
    // The file id is the whole query string and the code is the body. The reply is the run's
    // result text: an empty string for a plain assignment, or an error name such as NameError, as
    // computationManager expects.
    return HttpUtil.postRequest("/run?" + file, code, JsonPersisters.STRING, JsonPersisters.STRING);
  }

  private static Async<Long> lastHeartbeat(String file) {
    // The nullable LONG persister yields null while the server has no heartbeat for the file,
    // which awaitHeartbeat polls on.
    return HttpUtil.getRequest("/heartbeat?" + file, JsonPersisters.nullable(JsonPersisters.LONG));
  }

  private static List<String> blocks(EditorFileController controller) {
    List<String> texts = new ArrayList<>();
    // Collects the texts worksheet by worksheet in order. The casts assume a NotebookContent input
    // holding only text blocks; any other block type throws ClassCastException.
    for (Worksheet worksheet : ((NotebookContent) controller.getInput()).workbook().get().worksheets()) {
      for (Block block : worksheet.getBlocks()) {
        texts.add(((TextBlock) block).text().get());
      }
    }
    return texts;
  }

  private static void load(Done done) {
    VfsEntityId id = VfsEntityId.fromString(FILES[0]);
    // A one-element array lets the loaded lambda read the session that session() returns only
    // after the lambda is created.
    EditorSession[] session = new EditorSession[1];
    session[0] = session(FILES[0], done, () -> {
      EditorFileController controller = session[0].getController();
      assertTrue(controller.isReady());
      assertEquals(id, controller.getFileId());
      assertEquals("load", controller.getFileProperty().get().getName());
      assertEquals(AccessLevel.WRITE, controller.getAccessLevelProperty().get());
      assertTrue(controller.hasAccess(AccessLevel.WRITE));
      assertFalse(controller.hasAccess(AccessLevel.OWNER));
      assertEquals(VfsEntityStatus.NORMAL, controller.getFileStatusProperty().get());
      assertEquals(1, ((NotebookContent) controller.getInput()).workbook().get().worksheets().size());
      assertEquals(new EntityId(FILES[0]), controller.getOutput().getEntity().getId());
      // A controller that already holds a file refuses a second load.
      assertThrows(IllegalStateException.class, () -> controller.load(id));
      List<String> closed = new ArrayList<>();
      controller.addDocumentClosedHandler(() -> closed.add("first"));
      controller.addDocumentClosedHandler(() -> closed.add("second"));
      then(done, controller.loadPublishedNotebookIds(), v -> then(done, session[0].getVfs().loadRecent(), recent -> {
        assertEquals(Arrays.asList("published"), controller.getPublishedNotebookIds().get());
        assertEquals(id, recent.get(0).getId());
        controller.close();
        // Closing twice must not run the handlers again: the list afterwards shows each handler
        // ran once, in the order it was added.
        controller.close();
        assertEquals(Arrays.asList("first", "second"), closed);
        assertFalse(controller.isReady());
        // Even after close the controller still refuses load, so a controller is used for one file
        // only.
        assertThrows(IllegalStateException.class, () -> controller.load(id));
        done.pass();
      }));
    });
  }

  private static void loadUnknownFile(Done done) {
    EditorSession session = new EditorSession(QueryString.parse(search()).getParameter("socket"));
    EditorFileController controller = session.getController();
    controller.load(new VfsEntityId("ann", "missing")).onResult(v -> done.fail(new AssertionError("loaded")),
        failure -> done.last(() -> {
          // The failure message carries the HTTP status of the file request, and the controller
          // stays not ready.
          assertTrue(failure.getMessage(), failure.getMessage().contains("status 404"));
          assertFalse(controller.isReady());
        }));
    session.start();
  }

  private static void fileSettings(Done done) {
    VfsEntityId id = VfsEntityId.fromString(FILES[1]);
    EditorSession[] session = new EditorSession[1];
    session[0] = session(FILES[1], done, () -> {
      EditorFileController controller = session[0].getController();
      // Each setting is checked only once its Async completes, and the later checks confirm that
      // earlier changes such as the new name still hold.
      then(done, controller.setFileName("Renamed"), renamed -> {
        assertEquals("Renamed", controller.getFileProperty().get().getName());
        then(done, controller.setInstanceTypeId(new InstanceTypeId("large")), typed -> {
          assertEquals("large", controller.getFileProperty().get().getInstanceTypeId().getId());
          then(done, controller.setRunInBackground(true), background -> {
            VfsFile file = controller.getFileProperty().get();
            assertTrue(file.isRunInBackground());
            assertEquals("Renamed", file.getName());
            // Toggling and then reloading the file checks both the controller's property and the
            // entity the server stored; the second toggle must undo the first.
            then(done, controller.toggleFavorite().flatMap(v -> session[0].getVfs().loadFile(id)), once -> {
              assertTrue(controller.isFavorite().get());
              assertTrue(once.getVfsEntity().isFavorite());
              then(done, controller.toggleFavorite().flatMap(v -> session[0].getVfs().loadFile(id)), twice -> {
                assertFalse(controller.isFavorite().get());
                assertFalse(twice.getVfsEntity().isFavorite());
                done.pass();
              });
            });
          });
        });
      });
    });
  }

  private static void cloneFile(Done done) {
    EditorSession[] session = new EditorSession[1];
    // The code runs in the file's kernel before the editor opens. The later check expects two
    // blocks: first one whose text is null, then y = 2.
    then(done, run(FILES[2], "y = 2"), ran -> session[0] = session(FILES[2], done, () -> {
      EditorFileController source = session[0].getController();
      then(done, source.cloneFile(), id -> {
        assertEquals("ann", id.getOwnerId());
        assertNotEquals(source.getFileId(), id);
        // A second controller in the same session loads the copy, while source stays open for the
        // comparison.
        EditorFileController copy = session[0].newController();
        then(done, copy.load(id), v -> {
          // The copy keeps the source's name, the part of FILES[2] after the slash, and the same
          // block texts.
          assertEquals("clone", copy.getFileProperty().get().getName());
          assertEquals(Arrays.asList(null, "y = 2"), blocks(source));
          assertEquals(blocks(source), blocks(copy));
          done.pass();
        });
      });
    }));
  }

  private static void computationManager(Done done) {
    String file = FILES[3];
    VfsEntityId id = VfsEntityId.fromString(file);
    EditorSession[] session = new EditorSession[1];
    then(done, run(file, "x = 41"), defined -> {
      // An assignment prints nothing, so the run's reply is an empty string.
      assertEquals("", defined);
      session[0] = session(file, done, () -> {
        ComputationManager manager = session[0].getComputationManager();
        // lastHeartbeat is asked only after clientHeartbeat resolves, so a non-null time shows the
        // manager's heartbeat reached the server.
        then(done, manager.clientHeartbeat().flatMap(v -> lastHeartbeat(file)), time -> {
          assertNotNull(time);
          // After the restart, x defined by the earlier run is gone, so printing it gives
          // NameError.
          then(done, manager.restartComputation().flatMap(v -> run(file, "print(x)")), restarted -> {
            assertEquals("NameError", restarted);
            // x is defined again first, so the NameError that follows can only come from the kill.
            then(done, run(file, "x = 1").flatMap(v -> manager.killComputation()).flatMap(v -> run(file, "print(x)")), killed -> {
              assertEquals("NameError", killed);
              then(done, manager.setInstanceTypeId(new InstanceTypeId("gpu")).flatMap(v -> session[0].getVfs().loadFile(id)), reloaded -> {
                assertEquals("gpu", reloaded.getVfsEntity().getInstanceTypeId().getId());
                done.pass();
              });
            });
          });
        });
      });
      // Only the manager's heartbeat reaches the stand-in.
      session[0].getOtEngine().dispose();
    });
  }

  private static void otEngine(Done done) {
    // Must run before session() creates the engine, or the engine's interval would be set
    // unpatched and go uncounted.
    countHeartbeatIntervals();
    EditorSession session = session(FILES[4], done, () -> {
    });
    // A recorded heartbeat means the engine has started its interval. The job then expects exactly
    // one 15 s interval, and none left right after dispose returns.
    awaitHeartbeat(done, FILES[4], () -> {
      assertEquals(1, heartbeatIntervals());
      session.getOtEngine().dispose();
      assertEquals(0, heartbeatIntervals());
      done.pass();
    });
  }

  private static void awaitHeartbeat(Done done, String file, Runnable then) {
    then(done, lastHeartbeat(file), time -> {
      if (time == null) {
        // Polls every 50 ms with no limit of its own, so a heartbeat that never comes keeps the
        // job polling.
        DomWindow.setTimeout(() -> awaitHeartbeat(done, file, then), 50);
      } else {
        then.run();
      }
    });
  }

  private EditorJobs() {
  }
}
