/*
 * Part of the notebook server's stand-in: its computation services, which run a file's code blocks
 * in that file's Python kernel and write what they give into the file's output model.
 */
package notebookserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jetbrains.datalore.notebook.common.computation.rpc.ComputationManagementService;
import jetbrains.datalore.notebook.common.computation.rpc.ComputationRuntimeInfoService;
import jetbrains.datalore.notebook.common.computation.rpc.KernelCompletionService;
import jetbrains.datalore.notebook.common.content.NotebookContent;
import jetbrains.datalore.platform.services.computation.model.completion.CompleteReply;
import jetbrains.datalore.platform.services.computation.model.table.TableData;
import jetbrains.datalore.platform.services.computation.model.variableView.DetailedVariableInfo;
import jetbrains.datalore.platform.services.computation.model.variableView.VariableInfo;
import jetbrains.datalore.platform.services.inputModel.Worksheet;
import jetbrains.datalore.platform.services.inputModel.block.Block;
import jetbrains.datalore.platform.services.inputModel.block.TextBlock;
import jetbrains.datalore.platform.services.kernelType.KernelType;
import jetbrains.datalore.platform.services.outputModel.DataloreContentOutput;
import jetbrains.datalore.platform.services.outputModel.PythonBlockOutput;
import jetbrains.datalore.platform.services.outputModel.PythonBlockOutput.ComputationStatus;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityId;
import jetbrains.datalore.notebook.common.pythonModel.PyCodeBlock;
import jetbrains.datalore.platform.services.blockOutputModel.BlockOutput;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.async.Asyncs;
import jetbrains.ocelot.base.async.SimpleAsync;
import jetbrains.ocelot.base.async.ThreadSafeAsync;
import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.base.function.Supplier;
import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.base.json.JsonObject;
import jetbrains.ocelot.base.registration.CompositeRegistration;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.node.NodeId;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.command.EntityContextCommandProcessor;
import jetbrains.ocelot.ot.model.ot.command.OtCommandAdapter;

/**
 * Each call goes to the file that its file id names: the file's kernel, its notebook and its
 * outputs, all under that id.
 */
public class Computations implements ComputationManagementService, ComputationRuntimeInfoService, KernelCompletionService {
  static final int BLOCK_WAIT = 10000;

  private final ModelSide myInput;
  private final ModelSide myOutput;
  private final Map<VfsEntityId, FileKernel> myKernels = new ConcurrentHashMap<>();

  Computations(ModelSide input, ModelSide output) {
    myInput = input;
    myOutput = output;
  }

  @Override
  public Async<Void> interruptKernel(VfsEntityId fileId) {
    kernel(fileId).myKernel.interrupt();
    return Asyncs.voidAsync();
  }

  @Override
  public Async<Void> restartKernel(VfsEntityId fileId) {
    kernel(fileId).myKernel.restart();
    return Asyncs.voidAsync();
  }

  /**
   * The file's kernel is Python whatever the type.
   */
  @Override
  public Async<Void> setKernelType(VfsEntityId fileId, KernelType kernelType) {
    return Asyncs.voidAsync();
  }

  /**
   * Runs the block's code as the notebook holds it; a block that has not reached the server yet is
   * waited for, at most {@link #BLOCK_WAIT} ms.
   */
  @Override
  public Async<Void> computeBlock(VfsEntityId fileId, NodeId inputBlockId) {
    return myInput.call(() -> myInput.context().<NotebookContent>loadRoot(root(fileId)).flatMap(notebook -> {
      SimpleAsync<String> code = new SimpleAsync<>();
      Runnable look = () -> {
        for (Block block : codeBlocks(notebook)) {
          if (block.getId().equals(inputBlockId) && !Asyncs.isFinished(code)) {
            code.success(code(block));
          }
        }
      };
      look.run();
      if (!Asyncs.isFinished(code)) {
        CompositeRegistration waiting = new CompositeRegistration();
        waiting.add(myInput.context().get(EntityContextCommandProcessor.KEY).addListener(new OtCommandAdapter<EntityContext>() {
          @Override
          public void onExternalOperationPerformed(Operation<EntityContext> op) {
            look.run();
          }
        }));
        waiting.add(myInput.edt().schedule(BLOCK_WAIT, () -> code.failure(new IllegalArgumentException("No code block " + inputBlockId + " in " + fileId))));
        code.onResult(found -> waiting.remove(), failed -> waiting.remove());
      }
      return code;
    })).flatMap(code -> run(fileId, inputBlockId, code));
  }

  /**
   * Runs every code block of the file, in the order of its worksheets, one after another.
   */
  @Override
  public Async<Void> computeBlocks(VfsEntityId fileId) {
    return myInput.call(() -> myInput.context().<NotebookContent>loadRoot(root(fileId))).flatMap(notebook -> {
      Async<Void> result = Asyncs.voidAsync();
      for (Block block : codeBlocks(notebook)) {
        NodeId id = block.getId();
        String code = code(block);
        result = result.flatMap(done -> run(fileId, id, code));
      }
      return result;
    });
  }

  @Override
  public Async<TableData> getTableData(VfsEntityId fileId, NodeId blockId, int rowStart, int rowEnd, int colStart, int colEnd, String expressionText) {
    JsonArray bounds = new JsonArray();
    for (int bound : new int[] {rowStart, rowEnd, colStart, colEnd}) {
      bounds.add(bound);
    }
    JsonObject request = request("table");
    request.put("expr", expressionText);
    request.put("bounds", bounds);
    return this.<Map<String, Object>>ask(fileId, request).map(table -> new TableData(cells(table.get("columns")), cells(table.get("rows")), cells(table.get("data"))));
  }

  @Override
  public Async<List<VariableInfo>> variableValuesRequest(VfsEntityId fileId, NodeId blockId) {
    return this.<List<Object>>ask(fileId, request("variables")).map(Computations::variables);
  }

  @Override
  public Async<DetailedVariableInfo> detailedVariableInfoRequest(VfsEntityId fileId, NodeId blockId, String expressionText) {
    JsonObject request = request("inspect");
    request.put("expr", expressionText);
    return this.<Map<String, Object>>ask(fileId, request).map(details -> new DetailedVariableInfo(variable(details.get("info")), variables(details.get("attrs"))));
  }

  /**
   * The names that complete the word at the cursor, an attribute's after a dot.
   */
  @Override
  public Async<CompleteReply> completeRequest(VfsEntityId fileId, NodeId blockId, String code, int cursorPos) {
    JsonObject request = request("complete");
    request.put("code", code);
    request.put("pos", cursorPos);
    return this.<Map<String, Object>>ask(fileId, request).map(reply -> {
      List<CompleteReply.Match> matches = new ArrayList<>();
      for (List<String> match : cells(reply.get("matches"))) {
        matches.add(new CompleteReply.Match(match.get(0), match.get(1)));
      }
      return new CompleteReply(matches, ((Double) reply.get("start")).intValue(), ((Double) reply.get("end")).intValue());
    });
  }

  void close() {
    myKernels.values().forEach(FileKernel::close);
  }

  /**
   * Stops the file's kernel; the file's next request starts a new one.
   */
  void kill(VfsEntityId fileId) {
    FileKernel kernel = myKernels.remove(fileId);
    if (kernel != null) {
      kernel.close();
    }
  }

  /**
   * Shows the block as running, runs its code, then writes the printed output or the error; a run
   * that the kernel does not answer, as when it stops or restarts, ends with that failure as the
   * error.
   */
  private Async<Void> run(VfsEntityId fileId, NodeId blockId, String code) {
    JsonObject request = request("run");
    request.put("code", code);
    return output(fileId, blockId, output -> {
      output.getOutputText().set("");
      output.errorInfo().set(null);
      output.getComputationStatusProp().set(ComputationStatus.RUNNING);
    }).flatMap(running -> this.<Map<String, Object>>ask(fileId, request).recover(Computations::failedRun)).flatMap(result -> output(fileId, blockId, output -> {
      output.getOutputText().set((String) result.get("out"));
      @SuppressWarnings("unchecked")
      Map<String, Object> error = (Map<String, Object>) result.get("error");
      output.errorInfo().set(error);
      output.getComputationStatusProp().set(ComputationStatus.DONE);
    }));
  }

  /**
   * A run's result with no output and the failure as its error, in the kernel's form.
   */
  private static Map<String, Object> failedRun(Throwable failure) {
    Map<String, Object> error = new HashMap<>();
    error.put("class_name", failure.getClass().getSimpleName());
    error.put("m", failure.getMessage());
    error.put("fr", List.of());
    return Map.of("out", "", "error", error);
  }

  /**
   * The code blocks of the notebook; read them on the input model's thread.
   */
  private static List<Block> codeBlocks(NotebookContent notebook) {
    List<Block> blocks = new ArrayList<>();
    for (Worksheet worksheet : notebook.workbook().get().worksheets()) {
      for (Block block : worksheet.getBlocks()) {
        if (block instanceof PyCodeBlock) {
          blocks.add(block);
        }
      }
    }
    return blocks;
  }

  private static EntityId root(VfsEntityId fileId) {
    return new EntityId(fileId.toStringId());
  }

  private static String code(Block block) {
    return ((TextBlock) block).text().get();
  }

  /**
   * Changes the block's output in one command on the output model's thread, adding the output if
   * the block has none yet.
   */
  private Async<Void> output(VfsEntityId fileId, NodeId blockId, Consumer<PythonBlockOutput> change) {
    return myOutput.call(() -> myOutput.context().<DataloreContentOutput>loadRoot(root(fileId)).map(root -> {
      myOutput.execute(() -> {
        PythonBlockOutput found = null;
        for (BlockOutput output : root.getBlockListOutput().getOutputs()) {
          if (output instanceof PythonBlockOutput && output.getSourceId().equals(blockId)) {
            found = (PythonBlockOutput) output;
          }
        }
        if (found == null) {
          found = new PythonBlockOutput(myOutput.context(), blockId);
          root.getBlockListOutput().getOutputs().add(found);
        }
        change.accept(found);
      });
      return null;
    }));
  }

  private FileKernel kernel(VfsEntityId fileId) {
    return myKernels.computeIfAbsent(fileId, id -> new FileKernel());
  }

  /**
   * The kernel's answer as plain values, on the file's kernel thread.
   */
  @SuppressWarnings("unchecked")
  private <T> Async<T> ask(VfsEntityId fileId, JsonObject request) {
    FileKernel kernel = kernel(fileId);
    return kernel.submit(() -> (T) PythonBlockOutput.fromJson(kernel.myKernel.ask(request)));
  }

  private static JsonObject request(String op) {
    JsonObject request = new JsonObject();
    request.put("op", op);
    return request;
  }

  @SuppressWarnings("unchecked")
  private static List<List<String>> cells(Object rows) {
    return (List<List<String>>) rows;
  }

  @SuppressWarnings("unchecked")
  private static VariableInfo variable(Object value) {
    Map<String, Object> map = (Map<String, Object>) value;
    return new VariableInfo((String) map.get("name"), (String) map.get("type"), (String) map.get("value"));
  }

  @SuppressWarnings("unchecked")
  private static List<VariableInfo> variables(Object values) {
    List<VariableInfo> result = new ArrayList<>();
    for (Object value : (List<Object>) values) {
      result.add(variable(value));
    }
    return result;
  }

  /**
   * A file's kernel with the thread that asks it, so the file's requests run in order.
   */
  private static class FileKernel {
    private final PythonKernel myKernel = new PythonKernel();
    private final ExecutorService myThread = Executors.newSingleThreadExecutor();

    <T> Async<T> submit(Supplier<T> request) {
      ThreadSafeAsync<T> result = new ThreadSafeAsync<>();
      myThread.execute(() -> {
        T value;
        try {
          value = request.get();
        } catch (Throwable t) {
          result.failure(t);
          return;
        }
        result.success(value);
      });
      return result;
    }

    void close() {
      myThread.shutdownNow();
      myKernel.stop();
    }
  }
}
