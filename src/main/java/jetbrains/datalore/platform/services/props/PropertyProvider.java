/*
 * Source of raw property strings by key, where null means absent.
 */
package jetbrains.datalore.platform.services.props;

public interface PropertyProvider {
    String get(String key);
}
