package jetbrains.datalore.platform.services.flags;

import jetbrains.datalore.platform.services.props.AppProperties;

/**
 * Flags are read once when the class loads, so later property changes are not seen.
 */
public final class AppFlags {

    /**
     * Only the presence of the key matters, not its value.
     */
    public static final boolean DEV_MODE = AppProperties.getInstance().has("datalore.enable.dev.mode");
    public static final boolean DEBUG = AppProperties.getInstance().has("datalore.enable.debug");
    public static final boolean ENABLE_SHARE_BY_LINK = AppProperties.getInstance().has("datalore.enable.share_by_link");

    private AppFlags() {
    }
}
