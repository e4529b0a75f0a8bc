/*
 * Status constants for the Python side, each carrying a display message; fromMessage maps a
 * message string back to its constant.
 */
package jetbrains.datalore.platform.services.computation.model.engine;

import jetbrains.datalore.platform.services.computation.status.Status;

public enum PythonStatus implements Status {
  NONE(""),
  STARTED("Running"),
  RESTARTING("Restarting kernel");

  private final String myMessage;

  PythonStatus(String message) {
    myMessage = message;
  }

  @Override
  public String getMessage() {
    return myMessage;
  }

  /**
   * Matching is exact and case-sensitive; null, empty or unknown messages all give NONE, e.g.
   * "running" returns NONE while "Running" returns STARTED.
   */
  public static PythonStatus fromMessage(String message) {
    if (message == null || message.isEmpty()) {
      return NONE;
    }
    for (PythonStatus value : PythonStatus.values()) {
      if (message.equals(value.getMessage())) {
        return value;
      }
    }
    return NONE;
  }
}
