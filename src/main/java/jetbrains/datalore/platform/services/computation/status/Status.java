/*
 * Anything that can be described by a display message.
 */
package jetbrains.datalore.platform.services.computation.status;

public interface Status {
    String getMessage();
}
