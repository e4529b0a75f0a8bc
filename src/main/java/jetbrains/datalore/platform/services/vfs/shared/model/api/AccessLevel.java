/*
 * Access levels ranked by declaration order, from NONE lowest to OWNER highest.
 */
package jetbrains.datalore.platform.services.vfs.shared.model.api;

import jetbrains.ocelot.base.util.StringUtil;

public enum AccessLevel {
    NONE,
    READ,
    WRITE,
    OWNER;

    /**
     * True when this level is at least the other one. For example, WRITE.can(READ) is true and
     * READ.can(WRITE) is false, so reordering the constants changes every check.
     */
    public boolean can(AccessLevel other) {
        return this.compareTo(other) >= 0;
    }

    /**
     * Any non-blank input must match a constant name exactly, so "read" makes valueOf throw
     * IllegalArgumentException.
     */
    public static AccessLevel getOrDefault(String alString, AccessLevel ifBlank) {
        return StringUtil.isBlank(alString)
                ? ifBlank
                : AccessLevel.valueOf(alString);
    }
}
