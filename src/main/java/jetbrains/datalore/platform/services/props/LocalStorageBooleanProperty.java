/*
 * Boolean property backed directly by a DOM local storage key. Every get reads from storage again,
 * and writes store the value's string form.
 */
package jetbrains.datalore.platform.services.props;

import jetbrains.ocelot.base.domCore.dom.DomStorage;
import jetbrains.ocelot.base.domCore.dom.DomWindow;
import jetbrains.ocelot.base.observable.property.BaseProperty;

/**
 * Boolean property linked to a local storage key.
 */
public final class LocalStorageBooleanProperty extends BaseProperty<Boolean> {

    /**
     * Returns null when storage is unavailable. A missing key, or any text other than true, reads
     * as false.
     */
    private static Boolean get(String key) {
        DomStorage storage = DomWindow.localStorage();
        if(storage != null) {
            return Boolean.valueOf(storage.getItem(key));
        }
        return null;
    }

    private final String myKey;

    public LocalStorageBooleanProperty(String key) {
        super(get(key));
        myKey = key;
    }

    @Override
    protected void doSet(Boolean value) {
        DomStorage storage = DomWindow.localStorage();
        if(storage != null) {
            // A null value is stored as the text null, which later reads back as false.
            storage.setItem(myKey, String.valueOf(value));
        }
    }

    @Override
    public Boolean get() {
        return get(myKey);
    }

}
