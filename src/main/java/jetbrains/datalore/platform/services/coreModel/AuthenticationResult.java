/*
 * Enumerates the three results an authentication check can report to callers.
 */
package jetbrains.datalore.platform.services.coreModel;

public enum AuthenticationResult {
    OK,
    INCORRECT,
    PASSWORD_RESET
}
