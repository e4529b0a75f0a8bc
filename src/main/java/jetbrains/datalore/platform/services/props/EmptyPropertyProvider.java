/*
 * Provider that reports every key as absent by returning null.
 */
package jetbrains.datalore.platform.services.props;

final class EmptyPropertyProvider implements PropertyProvider {
    public String get(String key) {
        return null;
    }
}
