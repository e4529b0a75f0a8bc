/*
 * Builds a browser page that drives one EditorSession. It reads the socket URL and the file id
 * from the query string, wires the session's file controller to text panes and buttons, requests
 * the file load, and only then starts the session. The file pane is redrawn whenever the
 * controller's file or favorite property changes. Every button routes its asynchronous call
 * through report, so the call's outcome lands in the status pane.
 */
package editorexample;

import static jetbrains.ocelot.base.domCore.helper.DomHelper.*;

import java.util.Objects;

import jetbrains.datalore.notebook.common.content.NotebookContent;
import jetbrains.datalore.platform.services.editor.fileController.EditorFileController;
import jetbrains.datalore.platform.services.inputModel.Worksheet;
import jetbrains.datalore.platform.services.inputModel.block.Block;
import jetbrains.datalore.platform.services.inputModel.block.TextBlock;
import jetbrains.datalore.platform.services.instanceType.InstanceTypeId;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityId;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsFile;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.domCore.dom.DomElement;
import jetbrains.ocelot.base.domCore.dom.DomEventType;
import jetbrains.ocelot.base.domCore.dom.InputDomElement;
import jetbrains.ocelot.base.domCore.event.DomEvent;
import jetbrains.ocelot.base.domCore.js.QueryString;
import jetbrains.ocelot.base.function.Supplier;

import org.teavm.jso.JSBody;

/**
 * The editor page: it loads the file that the query names ({@code ?file=owner/internal&socket=ws://...})
 * in an {@link EditorSession}, shows the file and its worksheets and blocks, and has a control for
 * each of the session's calls.
 */
public final class EditorPage {
  @JSBody(script = "return location.search;")
  private static native String search();

  @JSBody(params = {"element", "text"}, script = "element.textContent = text;")
  private static native void setText(DomElement element, String text);

  @JSBody(params = "element", script = "document.body.appendChild(element);")
  private static native void show(DomElement element);

  public static void main(String[] args) {
    QueryString query = QueryString.parse(search());
    EditorSession session = new EditorSession(query.getParameter("socket"));
    EditorFileController controller = session.getController();
    DomElement file = div(className("file"));
    DomElement input = div(className("input"));
    DomElement status = div(className("status"));
    InputDomElement name = inputText(placeholder("Name"));
    InputDomElement instanceType = inputText(placeholder("Instance type"));
    InputDomElement runInBackground = input(type("checkbox"), id("runInBackground"));
    // Rebuilds the file pane from the controller's current properties. With no file loaded yet, it
    // clears the pane and unchecks the checkbox, so it can run both before and after loading.
    Runnable showFile = () -> {
      VfsFile vfsFile = controller.getFileProperty().get();
      runInBackground.setChecked(vfsFile != null && vfsFile.isRunInBackground());
      setText(file, vfsFile == null ? "" : "Name: " + vfsFile.getName() + "\nKernel type: " + vfsFile.getKernelType()
          + "\nInstance type: " + (vfsFile.getInstanceTypeId() == null ? "none" : vfsFile.getInstanceTypeId().getId())
          + "\nRun in background: " + vfsFile.isRunInBackground() + "\nFavorite: " + controller.isFavorite().get()
          + "\nAccess: " + controller.getAccessLevelProperty().get() + "\nStatus: " + controller.getFileStatusProperty().get());
    };
    controller.getFileProperty().addHandler(event -> showFile.run());
    controller.isFavorite().addHandler(event -> showFile.run());
    controller.addDocumentClosedHandler(() -> setText(status, "Closed"));

    DomElement close = button(attrs(type("button")), innerText("Close"));
    close.on(DomEventType.CLICK, event -> controller.close());
    // The checkbox is not a control button. Its change calls the controller with the new checked
    // state and shows "Run in background set" on success.
    DomEvent.onCheckboxChanged(runInBackground, checked -> report(status, "Run in background set", () -> controller.setRunInBackground(checked)));
    // The Clone call maps its result to a string, so report shows "Cloned as <id>" instead of the
    // generic "Clone: done".
    show(div(className("controls"),
        name, control(status, "Rename", () -> controller.setFileName(name.getValue())),
        instanceType, control(status, "Set instance type", () -> controller.setInstanceTypeId(new InstanceTypeId(instanceType.getValue()))),
        runInBackground, label(attr("for", "runInBackground"), innerText("Run in background")),
        control(status, "Toggle favorite", controller::toggleFavorite),
        control(status, "Clone", () -> controller.cloneFile().map(id -> "Cloned as " + id.toStringId())),
        control(status, "Restart", session.getComputationManager()::restartComputation),
        control(status, "Kill", session.getComputationManager()::killComputation),
        close));
    show(file);
    show(input);
    show(status);

    // The load is requested before session.start() is called at the end of main, so the file and
    // favorite handlers above are already registered when results arrive.
    controller.load(VfsEntityId.fromString(query.getParameter("file"))).onResult(loaded -> {
      showFile.run();
      StringBuilder text = new StringBuilder();
      // The input is cast to NotebookContent. Each worksheet becomes a heading line and each block
      // an indented line: a TextBlock shows its text, with null shown as an empty string, and any
      // other block shows its toString.
      for (Worksheet worksheet : ((NotebookContent) controller.getInput()).workbook().get().worksheets()) {
        text.append("Worksheet ").append(worksheet.name().get()).append('\n');
        for (Block block : worksheet.getBlocks()) {
          text.append("  ").append(block instanceof TextBlock ? Objects.toString(((TextBlock) block).text().get(), "") : block.toString())
              .append('\n');
        }
      }
      setText(input, text.toString());
    }, failure -> setText(status, "Cannot load: " + failure.getMessage()));
    session.start();
  }

  /**
   * A button whose call's outcome goes to the status line: its result's text, or done, or the error.
   */
  private static DomElement control(DomElement status, String text, Supplier<Async<?>> call) {
    DomElement button = button(attrs(type("button")), innerText(text));
    // report gets text + ": done" as its fallback message. For example, a Toggle favorite call
    // whose result is not a String shows "Toggle favorite: done".
    button.on(DomEventType.CLICK, event -> report(status, text + ": done", call));
    return button;
  }

  /**
   * Runs the call at once. It shows the result when that result is a String, and the done text
   * otherwise. A failure shows "Failed: " plus the exception message.
   */
  private static void report(DomElement status, String done, Supplier<Async<?>> call) {
    call.get().onResult(result -> setText(status, result instanceof String ? (String) result : done),
        failure -> setText(status, "Failed: " + failure.getMessage()));
  }

  private EditorPage() {
  }
}
