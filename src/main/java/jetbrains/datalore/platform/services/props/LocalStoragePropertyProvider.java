/*
 * Reads property values from the DOM window's local storage. Returns null when the key is missing
 * or storage is unavailable.
 */
package jetbrains.datalore.platform.services.props;

import jetbrains.ocelot.base.domCore.dom.DomStorage;
import jetbrains.ocelot.base.domCore.dom.DomWindow;

final class LocalStoragePropertyProvider implements PropertyProvider {
    public String get(String key) {
        DomStorage storage = DomWindow.localStorage();
        if(storage != null) {
            return storage.getItem(key);
        }
        return null;
    }
}
