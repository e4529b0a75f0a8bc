package jetbrains.datalore.platform.services.inputModel;

/**
 * Marker interface for elements that are visible only when focused.
 */
public interface VisibleWhenFocusedOnly {
}
