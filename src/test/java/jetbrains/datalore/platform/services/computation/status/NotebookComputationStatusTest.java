/*
 * Checks how two status enums turn message text into values. Only exactly matching text, case
 * included, gives a named status, and null, empty or unknown text gives NONE.
 */
package jetbrains.datalore.platform.services.computation.status;

import jetbrains.datalore.platform.services.computation.model.engine.PythonStatus;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class NotebookComputationStatusTest {
  @Test
  public void statusFromMessage() {
    assertEquals(NotebookComputationStatus.KERNEL_FAILED, NotebookComputationStatus.fromMessage("Kernel failed"));
    // The lower-case spelling gives NONE, so the match is case-sensitive.
    assertEquals(NotebookComputationStatus.NONE, NotebookComputationStatus.fromMessage("kernel failed"));
    assertEquals(NotebookComputationStatus.NONE, NotebookComputationStatus.fromMessage(null));
    assertEquals(PythonStatus.RESTARTING, PythonStatus.fromMessage("Restarting kernel"));
    assertEquals(PythonStatus.NONE, PythonStatus.fromMessage("Unknown"));
    assertEquals(PythonStatus.NONE, PythonStatus.fromMessage(""));
  }
}
