/*
 * Stands in for the notebook server's Python kernel, which is not part of this repository: a
 * python3 process running stubs/kernel.py (the notebook.kernel.script property names another),
 * asked one JSON request a line.
 */
package notebookserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import jetbrains.ocelot.base.json.Json;
import jetbrains.ocelot.base.json.JsonObject;
import jetbrains.ocelot.base.json.JsonValue;

/**
 * One file's kernel: the names that its cells define stay until it restarts.
 */
public class PythonKernel {
  private final Object myLock = new Object();
  private volatile Process myProcess;
  private Writer myInput;
  private BufferedReader myOutput;

  public PythonKernel() {
    start();
  }

  /**
   * Sends the request and gives the answer; a request that the kernel could not answer fails with
   * its error.
   */
  public JsonValue ask(JsonObject request) {
    synchronized (myLock) {
      try {
        myInput.write(request + "\n");
        myInput.flush();
        String line = myOutput.readLine();
        if (line == null) {
          throw new IllegalStateException("The kernel stopped");
        }
        JsonObject answer = (JsonObject) Json.parse(line);
        if (answer.get("ok") == null) {
          throw new IllegalArgumentException(answer.getString("failed"));
        }
        return answer.get("ok");
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }

  /**
   * Interrupts the cell that runs, which then fails with KeyboardInterrupt.
   */
  public void interrupt() {
    try {
      new ProcessBuilder("kill", "-INT", String.valueOf(myProcess.pid())).start().waitFor();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * A fresh process, without the names of the old one; a cell that runs in the old one is cut
   * off.
   */
  public void restart() {
    myProcess.destroyForcibly();
    synchronized (myLock) {
      start();
    }
  }

  public void stop() {
    myProcess.destroyForcibly();
  }

  private void start() {
    try {
      myProcess = new ProcessBuilder("python3", System.getProperty("notebook.kernel.script", "stubs/kernel.py"))
          .redirectError(ProcessBuilder.Redirect.INHERIT)
          .start();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    myInput = new OutputStreamWriter(myProcess.getOutputStream(), StandardCharsets.UTF_8);
    myOutput = new BufferedReader(new InputStreamReader(myProcess.getInputStream(), StandardCharsets.UTF_8));
  }
}
