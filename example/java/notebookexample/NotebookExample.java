package notebookexample;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import jetbrains.datalore.notebook.api.BlockType;
import jetbrains.datalore.notebook.api.DataloreBlock;
import jetbrains.datalore.notebook.api.DataloreModel;
import jetbrains.datalore.notebook.api.DataloreWorksheet;
import jetbrains.datalore.notebook.common.blob.BlobPath;
import jetbrains.datalore.notebook.impl.DataloreModelFactory;
import jetbrains.datalore.platform.services.outputModel.PythonBlockOutput;
import jetbrains.datalore.platform.services.outputModel.PythonBlockOutput.ComputationStatus;
import jetbrains.datalore.platform.services.outputModel.error.PythonRuntimeErrorInfo;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityId;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.node.NodeId;

/**
 * Uses the notebook client as a program does: it connects, adds a code block with the code given as
 * its argument to a notebook, runs it, prints the output that arrives, loads a blob and disposes.
 * The properties {@code notebook.url}, {@code notebook.file} and {@code notebook.blob} name the
 * server, the notebook ({@code owner/internal}) and the blob.
 */
public class NotebookExample {
  public static void main(String[] args) throws Exception {
    // The arguments are joined with spaces, so the code may be given as several words.
    String code = args.length > 0 ? String.join(" ", args) : "print('Hello from Python')";
    String fileId = System.getProperty("notebook.file", "demo/notebook");
    EntityId file = new EntityId(fileId);
    DataloreModel model = DataloreModelFactory.create(System.getProperty("notebook.url", "ws://127.0.0.1:8765/"), new JdkSocketFactory());
    model.connect();
    // Waits up to 30 seconds for the model to be ready, as every await does.
    await(model.otReady());
    System.out.println("Connected");

    // Throws TimeoutException if no block id arrives within 30 seconds.
    NodeId blockId = addCode(model, file, code).get(30, TimeUnit.SECONDS);
    System.out.println("Added block " + blockId + ": " + code);

    PythonBlockOutput output = run(model, fileId, blockId).get(30, TimeUnit.SECONDS);
    // With error info, the error's message is printed in place of the output text.
    String printed = output.errorInfo().get() == null ? output.getOutputText().get() : "Error: " + new PythonRuntimeErrorInfo(output).getMessage();
    System.out.println("Output:\n" + printed.stripTrailing());

    String blobPath = System.getProperty("notebook.blob", "hello.txt");
    byte[] blob = await(model.loadBlob(new BlobPath(blobPath))).getData();
    System.out.println("Blob " + blobPath + ": " + new String(blob, StandardCharsets.UTF_8).stripTrailing());
    model.dispose();
  }

  /**
   * Adds a code block with the code at the end of the notebook's first worksheet and gives its id.
   * A loaded notebook is read and edited on the model's thread, in the callback.
   */
  public static CompletableFuture<NodeId> addCode(DataloreModel model, EntityId file, String code) {
    CompletableFuture<NodeId> added = new CompletableFuture<>();
    model.load(file).onResult(notebook -> model.executeInputCommand(() -> {
      // The notebook must have at least one worksheet; the first one is used.
      DataloreWorksheet worksheet = notebook.getWorksheets().iterator().next();
      List<DataloreBlock> blocks = new ArrayList<>();
      // Iterable has no size, so the blocks are copied to count them.
      worksheet.getBlocks().forEach(blocks::add);
      // An index equal to the count appends, e.g. 3 blocks give index 3, which adds a fourth.
      worksheet.addBlock(blocks.size(), BlockType.PYTHON);
      DataloreBlock block = null;
      // The new block is the last one in getBlocks order, so the loop walks to the end.
      for (DataloreBlock each : worksheet.getBlocks()) {
        block = each;
      }
      block.getTextProperty().set(code);
      added.complete(block.getId());
    }), added::completeExceptionally);
    return added;
  }

  /**
   * Runs the file's block and gives its output once it is done.
   */
  public static CompletableFuture<PythonBlockOutput> run(DataloreModel model, String fileId, NodeId blockId) {
    CompletableFuture<PythonBlockOutput> done = new CompletableFuture<>();
    // Completes on the first DONE status of this block; later completions are ignored, and other
    // blocks are skipped.
    model.loadOutput(new EntityId(fileId)).onResult(outputs -> outputs.addBlockStatusListener(output -> {
      // Every output is taken to be a Python one, or the cast throws.
      PythonBlockOutput python = (PythonBlockOutput) output;
      if (output.getSourceId().equals(blockId) && python.getComputationStatusProp().get() == ComputationStatus.DONE) {
        done.complete(python);
      }
    }), done::completeExceptionally);
    // Sent without waiting for the listener; only a failure ends the wait early.
    model.runCell(VfsEntityId.fromString(fileId), blockId).onResult(ran -> { }, done::completeExceptionally);
    return done;
  }

  private static <T> T await(Async<T> async) throws Exception {
    CompletableFuture<T> result = new CompletableFuture<>();
    // Turns the callback result into a future so main can block on it.
    async.onResult(result::complete, result::completeExceptionally);
    return result.get(30, TimeUnit.SECONDS);
  }
}
