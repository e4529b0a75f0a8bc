/*
 * An observable value property that writes every assigned value to browser local storage as JSON
 * under its persistence id, and on construction restores the stored value if there is one. The
 * storage handle is resolved once per class; when DOM.isClient() is false it is null, and the
 * class behaves as a plain ValueProperty. Values pass to and from JSON through the given
 * persister.
 */
package jetbrains.datalore.platform.services.util.model;

import jetbrains.datalore.base.json.persister.JsonPersister;
import jetbrains.datalore.base.json.persister.PersistenceId;
import jetbrains.ocelot.base.domCore.dom.DOM;
import jetbrains.ocelot.base.domCore.dom.DomStorage;
import jetbrains.ocelot.base.domCore.dom.DomWindow;
import jetbrains.ocelot.base.json.Json;
import jetbrains.ocelot.base.observable.property.ValueProperty;
import jetbrains.ocelot.base.util.StringUtil;

public class ClientProperty<T> extends ValueProperty<T> {
  /**
   * Shared by all instances and fixed when the class is initialized.
   */
  private static final DomStorage STORAGE = DOM.isClient() ? DomWindow.localStorage() : null;
  private final PersistenceId myPersistenceId;
  private final JsonPersister<T> myPersister;

  public ClientProperty(PersistenceId persistenceId, JsonPersister<T> persister, T defaultValue) {
    super(defaultValue);
    // Both fields must be set before any call to set, which uses them to write to storage.
    myPersistenceId = persistenceId;
    myPersister = persister;

    T initialValue = null;
    if (STORAGE != null) {
      initialValue = getInitialValue();
    }

    // A stored value wins; otherwise the default is set, and that call also writes the default to
    // storage, so the key exists after construction on the client.
    if (initialValue != null) {
      set(initialValue);
    } else {
      set(defaultValue);
    }
  }

  @Override
  public void set(T value) {
    super.set(value);
    if (STORAGE != null) {
      STORAGE.setItem(myPersistenceId.getId(), myPersister.toJson(value).toString());
    }
  }

  private T getInitialValue() {
    String value = STORAGE.getItem(myPersistenceId.getId());
    // A missing or empty entry gives null, which makes the constructor fall back to the default; a
    // stored value that the persister turns into null does the same.
    if (!StringUtil.isNullOrEmpty(value)) {
      return myPersister.fromJson(Json.parse(value));
    }

    return null;
  }
}
