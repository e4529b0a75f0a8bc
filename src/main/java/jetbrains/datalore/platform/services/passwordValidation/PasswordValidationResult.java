/*
 * Outcome of a password check: either SUCCESS or INVALID.
 */
package jetbrains.datalore.platform.services.passwordValidation;

public enum PasswordValidationResult {
    SUCCESS, INVALID
}
