/*
 * Holds the property key strings for platform features. AppFlags tests three of them with has(),
 * so for those the presence of the key, not its value, turns the feature on.
 */
package jetbrains.datalore.platform.services.flags;

public final class PlatformFlags {
    /**
     * Read by AppFlags.DEBUG; changing this string changes which property key turns debug on.
     */
    public static final String ENABLE_DEBUG = "datalore.enable.debug";
    public static final String ENABLE_EXTERNAL = "datalore.enable.external";
    /**
     * Read by AppFlags.DEV_MODE; changing this string changes which property key turns dev mode
     * on.
     */
    public static final String ENABLE_DEV_MODE = "datalore.enable.dev.mode";
    public static final String ENABLE_APPLICATION = "datalore.enable.application";
    public static final String SHOW_GOG_SIZE = "datalore.show.gog.size";
    public static final String DISABLE_GOG_CANVAS = "datalore.disable.gog.canvas";
    /**
     * Also read once, at class load, as AppFlags.ENABLE_SHARE_BY_LINK.
     */
    public static final String ENABLE_SHARE_BY_LINK = "datalore.enable.share_by_link";
    public static final String ENABLE_DATASOURCES = "datalore.enable.datasources";
    public static final String ENABLE_AI_INTENTIONS = "datalore.enable.ai.intentions";
    public static final String ENABLE_ZEPPELIN = "datalore.enable.zeppelin";
    public static final String ENABLE_ATHENA = "datalore.enable.athena";

    /**
     * Private so the class only serves as a holder of constants.
     */
    private PlatformFlags() {
    }
}
