/*
 * Two worksheet view modes. UserSettings defaults to FLAT, not DEFAULT.
 */
package jetbrains.datalore.platform.services.coreModel;

public enum WorksheetViewType {
    DEFAULT,
    FLAT
}
