/*
 * Unchecked exception with no message, cause or fields of its own.
 */
package jetbrains.datalore.platform.services.vfs.shared;

public class AccessDeniedException extends RuntimeException {
}
