/*
 * Drives notebook and output wrappers through an in-process OT server fixture, where each peer is
 * a separate client with its own WrapperContext. addRoot creates a root entity on one peer and
 * waits until it has settled, so another peer can then load the same root by id and wrap it. Edits
 * are made inside peer.run or peer.call, and the other peer polls with await until describe or a
 * property shows that the change arrived. The last two tests use a bare WrapperContext with no
 * peer, checking error parsing and workbook tree links locally.
 */
package jetbrains.datalore.notebook.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import jetbrains.datalore.notebook.api.BlockType;
import jetbrains.datalore.notebook.api.DataloreNotebook;
import jetbrains.datalore.notebook.api.DataloreWorksheet;
import jetbrains.datalore.notebook.common.content.NotebookContent;
import jetbrains.datalore.notebook.common.content.NotebookEntityWrapperFactory;
import jetbrains.datalore.notebook.common.content.NotebookNodeWrapperFactory;
import jetbrains.datalore.notebook.common.markdownModel.MarkdownBlock;
import jetbrains.datalore.notebook.common.modelFactories.OutputWrapperFactoriesModule;
import jetbrains.datalore.notebook.common.pythonModel.PyCodeBlockWrapperFactory;
import jetbrains.datalore.notebook.common.workbook.NotebookInputModelNodeFactory;
import jetbrains.datalore.notebook.common.workbook.NotebookWorkbook;
import jetbrains.datalore.platform.services.inputModel.Workbook;
import jetbrains.datalore.platform.services.inputModel.Worksheet;
import jetbrains.datalore.platform.services.inputModel.block.Block;
import jetbrains.datalore.platform.services.outputModel.DataloreContentOutput;
import jetbrains.datalore.platform.services.outputModel.PythonBlockOutput;
import jetbrains.datalore.platform.services.outputModel.error.PythonRuntimeErrorInfo;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.node.NodeId;
import jetbrains.ocelot.ot.model.ot.command.EntityContextCommandProcessor;
import jetbrains.ocelot.ot.model.protocol.client.OtServerFixture;
import jetbrains.ocelot.ot.model.protocol.client.OtServerFixture.Peer;
import jetbrains.ocelot.ot.model.wrapper.EntityWrapper;
import jetbrains.ocelot.ot.model.wrapper.TypeMappingNodeFactory;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

public class NotebookModelTest {
  /**
   * JUnit makes a new instance for each test method, so every test gets its own server and peers.
   */
  private final OtServerFixture myFixture = new OtServerFixture();

  @After
  public void tearDown() {
    myFixture.close();
  }

  /**
   * Each call builds a fresh context and peer, so owner and reader in a test are distinct clients.
   * The factories let the context wrap notebook content, workbook nodes, Python code blocks and
   * markdown blocks.
   */
  private Peer inputPeer() {
    WrapperContext context = new WrapperContext();
    context.addEntityWrapperFactory(new NotebookEntityWrapperFactory());
    context.addNodeWrapperFactory(new NotebookInputModelNodeFactory());
    context.addNodeWrapperFactory(new NotebookNodeWrapperFactory());
    context.addNodeWrapperFactory(new PyCodeBlockWrapperFactory());
    context.addNodeWrapperFactory(new TypeMappingNodeFactory(MarkdownBlock.FACTORY));
    return myFixture.wrapperPeer(context);
  }

  private Peer outputPeer() {
    return myFixture.wrapperPeer(OutputWrapperFactoriesModule.provideWrapperFactories().create());
  }

  /**
   * A root made and added through the peer, once the server holds it.
   */
  private static <W extends EntityWrapper<?>> W addRoot(Peer peer, Function<WrapperContext, W> make) {
    // The wrapper is made and attached to the entity context's root list inside the peer's call,
    // and the addition runs through that context's EntityContextCommandProcessor.
    W root = peer.call(() -> {
      W result = make.apply(peer.context);
      peer.context.get(EntityContextCommandProcessor.KEY).execute(() -> peer.context.getEntityContext().getRootEntities().add(result.getEntity()));
      return result;
    });
    // Without this wait, a loadRoot on another peer could run before the server holds the new
    // root.
    peer.await(() -> peer.settled(root.getId()));
    return root;
  }

  private static NotebookContent notebook(WrapperContext context) {
    // A fresh EntityId gives each notebook its own root. workbookNavigation shows that the
    // factory's workbook starts with one sheet named Sheet1 holding one block.
    NotebookContent result = new NotebookContent(context, new EntityId());
    result.workbook().set(NotebookWorkbook.FACTORY.createWorkbook(context));
    return result;
  }

  /**
   * Flattens sheets and blocks into one string with no separator between sheets, e.g.
   * First[PYTHON:x = 1, MARKDOWN:MARKDOWN!]. A block without text shows as null.
   */
  private static String describe(DataloreNotebook notebook) {
    StringBuilder result = new StringBuilder();
    for (DataloreWorksheet sheet : notebook.getWorksheets()) {
      List<String> blocks = new ArrayList<>();
      sheet.getBlocks().forEach(b -> blocks.add(b.getType() + ":" + b.getText()));
      result.append(sheet.getName()).append(blocks);
    }
    return result.toString();
  }

  @Test
  public void structureEditedOnOneClientIsSeenOnAnother() {
    Peer owner = inputPeer();
    NotebookContent first = addRoot(owner, NotebookModelTest::notebook);
    NotebookContent other = addRoot(owner, NotebookModelTest::notebook);
    Peer reader = inputPeer();
    // Both roots are loaded on the reader using the owner's ids, so seen and seenOther wrap the
    // reader's own copies.
    NotebookImpl seen = new NotebookImpl(reader.get(() -> reader.context.<NotebookContent>loadRoot(first.getId())));
    NotebookImpl seenOther = new NotebookImpl(reader.get(() -> reader.context.<NotebookContent>loadRoot(other.getId())));
    AtomicInteger updates = new AtomicInteger();
    // The counter is tied to the first notebook only, which the later rename of the other notebook
    // relies on.
    reader.run(() -> seen.addNotebookContentListener(n -> updates.incrementAndGet()));

    NotebookImpl edited = new NotebookImpl(first);
    // Trace: the sheet starts as one Python block with null text. A markdown block goes to index
    // 1, both texts become TYPE!, then a new null Python block goes to index 0. Index 5 for Second
    // exceeds the single existing sheet, and the expected string puts Second last.
    owner.run(() -> {
      edited.addWorksheet(5, "Second");
      DataloreWorksheet sheet = edited.getWorksheets().iterator().next();
      sheet.rename("First");
      sheet.addBlock(1, BlockType.MARKDOWN);
      sheet.getBlocks().forEach(b -> b.getTextProperty().set(b.getType() + "!"));
      sheet.addBlock(0, BlockType.PYTHON);
    });
    reader.await(() -> describe(seen).equals("First[PYTHON:null, PYTHON:PYTHON!, MARKDOWN:MARKDOWN!]Second[PYTHON:null]"));
    assertTrue(updates.get() > 0);

    // Edits now flow the other way. Dropping sheet 1 removes Second, dropping block 0 removes the
    // null Python block, and the former PYTHON! block becomes first and gets the text x = 1.
    reader.run(() -> {
      seen.removeWorksheet(1);
      DataloreWorksheet sheet = seen.getWorksheets().iterator().next();
      sheet.removeBlock(0);
      sheet.getBlocks().iterator().next().getTextProperty().set("x = 1");
    });
    owner.await(() -> describe(edited).equals("First[PYTHON:x = 1, MARKDOWN:MARKDOWN!]"));
    // Waiting until the reader has settled lets its own edits' notifications land before the count
    // is sampled.
    reader.await(() -> reader.settled(first.getId()));
    int before = updates.get();
    owner.run(() -> new NotebookImpl(other).getWorksheets().iterator().next().rename("Other"));
    reader.await(() -> describe(seenOther).startsWith("Other"));
    // A rename in the other notebook must leave the first notebook's listener count unchanged.
    assertEquals(before, updates.get());

    // This root has no workbook, yet adding a worksheet to it is still expected to give one sheet
    // holding a Python block with null text.
    NotebookContent empty = addRoot(owner, context -> new NotebookContent(context, new EntityId()));
    owner.run(() -> new NotebookImpl(empty).addWorksheet(0, "Only"));
    NotebookImpl seenEmpty = new NotebookImpl(reader.get(() -> reader.context.<NotebookContent>loadRoot(empty.getId())));
    reader.await(() -> describe(seenEmpty).equals("Only[PYTHON:null]"));
  }

  /**
   * The kernel peer writes outputs and the reader peer watches them through DataloreOutputsImpl.
   * Listeners see changes only until their registration is removed.
   */
  @Test
  public void outputChangesReachBlockListenersUntilRemoved() {
    Peer kernel = outputPeer();
    // Ids are made up front so the reader can later look each output up by block id.
    NodeId blockId = new NodeId();
    NodeId otherBlockId = new NodeId();
    DataloreContentOutput output = addRoot(kernel, context -> {
      DataloreContentOutput result = new DataloreContentOutput(context, new EntityId("ann/notebook"));
      // The root starts with one output, for blockId; the output for otherBlockId is added later
      // by the kernel.
      result.getBlockListOutput().getOutputs().add(new PythonBlockOutput(context, blockId));
      return result;
    });
    Peer reader = outputPeer();
    DataloreOutputsImpl outputs = new DataloreOutputsImpl(reader.get(() -> reader.context.<DataloreContentOutput>loadRoot(output.getId())));
    List<String> seen = new CopyOnWriteArrayList<>();
    // Both listener registrations are bundled so one remove drops them together. Each listener
    // reads the output's current value when it is called.
    Registration registration = reader.call(() -> Registration.from(
        outputs.addBlockOutputListener(o -> seen.add(((PythonBlockOutput) o).getOutputText().get())),
        outputs.addBlockStatusListener(o -> seen.add("" + ((PythonBlockOutput) o).getComputationStatusProp().get()))));

    PythonBlockOutput written = kernel.call(() -> (PythonBlockOutput) output.getBlockListOutput().getOutputs().get(0));
    // Status, text, error info and a second output all change within one kernel call.
    PythonBlockOutput added = kernel.call(() -> {
      written.getComputationStatusProp().set(PythonBlockOutput.ComputationStatus.RUNNING);
      written.getOutputText().set("hi");
      written.errorInfo().set(Map.of("class_name", "ValueError", "m", "bad", "e", "ValueError: bad"));
      PythonBlockOutput result = new PythonBlockOutput(kernel.context, otherBlockId);
      output.getBlockListOutput().getOutputs().add(result);
      return result;
    });
    kernel.run(() -> added.getOutputText().set("more"));
    // Expected entries are RUNNING from the status listener, hi twice from reads of the first
    // output's text, and more from the added output. No entry is expected for the added output
    // while it has no text.
    reader.await(() -> seen.size() == 4);
    assertEquals(List.of("RUNNING", "hi", "hi", "more"), seen);
    // The error map holds class_name ValueError, m bad and e. The message is ValueError: bad,
    // which matches class name plus colon plus m, as in the next test.
    assertEquals("ValueError: bad", reader.call(() -> new PythonRuntimeErrorInfo(outputs.getPythonOutput(blockId)).getMessage()));

    reader.run(registration::remove);
    kernel.run(() -> {
      written.getOutputText().set("again");
      added.getComputationStatusProp().set(PythonBlockOutput.ComputationStatus.DONE);
    });
    // Both changes reach the reader, so updates still arrive; the count staying at four therefore
    // shows the listeners are gone.
    reader.await(() -> "again".equals(outputs.getPythonOutput(blockId).getOutputText().get())
        && outputs.getPythonOutput(otherBlockId).getComputationStatusProp().get() == PythonBlockOutput.ComputationStatus.DONE);
    assertEquals(4, seen.size());
  }

  @Test
  public void pythonErrorIsReadBackFromTheOutput() {
    // Runs locally: the output is wrapped on a bare context and its error map is set directly.
    PythonBlockOutput output = new PythonBlockOutput(new WrapperContext(), new NodeId());
    Map<String, Object> frame = Map.of("f", "/opt/python/datalore/run.py", "l", 2, "n", "<module>");
    output.errorInfo().set(Map.of("class_name", "SyntaxError", "m", "invalid syntax", "fr", List.of(frame), "l", 5, "f", "cell"));
    PythonRuntimeErrorInfo info = new PythonRuntimeErrorInfo(output);
    assertEquals("SyntaxError: invalid syntax", info.getMessage());
    assertEquals("SyntaxError", info.getCategory());
    assertEquals("[Frame[datalore/run.py at 2 in <module>], Frame[cell at 4 in null]]", info.getFrames().toString());
    assertTrue(info.getFrames().getFirst().isModuleSource());

    output.errorInfo().set(Map.of("class_name", "ZeroDivisionError",
        "e", "Traceback (most recent call last):\n  File \"cell\", line 3, in f\n    1 / 0\nZeroDivisionError: division by zero"));
    info = new PythonRuntimeErrorInfo(output);
    assertEquals("ZeroDivisionError", info.getMessage());
    assertEquals("[Frame[cell at 2 in f]]", info.getFrames().toString());

    // traceback_text is returned as is, and with no frame data the frame list is empty.
    output.errorInfo().set(Map.of("class_name", "KeyError", "m", "'col'", "traceback_text", "KeyError: 'col'"));
    info = new PythonRuntimeErrorInfo(output);
    assertEquals("KeyError: 'col'", info.getTracebackText());
    assertTrue(info.getFrames().isEmpty());
    // matchErrorInfo returns the pattern's first group, col from 'col', only when the category
    // matches; for another category it returns null.
    assertEquals("col", info.matchErrorInfo("KeyError", Pattern.compile("'(\\w+)'")));
    assertNull(info.matchErrorInfo("ValueError", Pattern.compile("'(\\w+)'")));
  }

  @Test
  public void workbookNavigation() {
    // No peer here: the tree is built and walked on one local context.
    WrapperContext context = new WrapperContext();
    Workbook workbook = notebook(context).workbook().get();
    Worksheet first = workbook.worksheets().get(0);
    Worksheet second = workbook.createWorksheetFactory().createWorksheet(context);
    workbook.worksheets().add(second);
    // This is the single block that a new workbook's first sheet starts with.
    Block code = first.getBlocks().get(0);
    MarkdownBlock note = new MarkdownBlock(context);
    first.getBlocks().add(note);

    // Sibling, child and parent links are expected at both levels: blocks within a sheet and
    // sheets within the workbook.
    assertEquals("Sheet1", first.name().get());
    assertSame(note, code.nextSibling());
    assertSame(code, note.prevSibling());
    assertNull(note.nextSibling());
    assertEquals(List.of(code, note), first.children());
    assertSame(second, first.nextSibling());
    assertSame(first, second.prevSibling());
    assertSame(second, workbook.lastChild());
    assertSame(first, note.getParent());
    assertSame(workbook, first.getParent());
    assertNull(note.firstChild());
    // A lookup by id from the workbook reaches a block nested inside a sheet.
    assertSame(note, workbook.getBlockBySourceId(note.getId()));
  }
}
