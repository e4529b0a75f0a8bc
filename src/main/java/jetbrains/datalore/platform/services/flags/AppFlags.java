/*
 * Reads three feature flags once, when this class is initialised, by testing whether AppProperties
 * has each key. Being static final, they do not change if the properties change later.
 */
package jetbrains.datalore.platform.services.flags;

import jetbrains.datalore.platform.services.props.AppProperties;

public final class AppFlags {

    public static final boolean DEV_MODE = AppProperties.getInstance().has(PlatformFlags.ENABLE_DEV_MODE);
    public static final boolean DEBUG = AppProperties.getInstance().has(PlatformFlags.ENABLE_DEBUG);
    public static final boolean ENABLE_SHARE_BY_LINK = AppProperties.getInstance().has(PlatformFlags.ENABLE_SHARE_BY_LINK);

    private AppFlags() {
    }
}
