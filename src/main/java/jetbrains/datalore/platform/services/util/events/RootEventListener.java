/*
 * Collects key-stroke handlers for one DOM event target and, when register is called, attaches a
 * key-down and a key-press listener that run every handler whose stroke matches the event.
 * Handlers are added through the chaining onKey methods. The listeners read the handler maps on
 * each event, so handlers added after register are seen too. document() builds a listener on the
 * page document.
 */
package jetbrains.datalore.platform.services.util.events;

import java.util.HashMap;
import java.util.Map;

import jetbrains.ocelot.base.domCore.dom.DomEventTarget;
import jetbrains.ocelot.base.domCore.dom.DomEventType;
import jetbrains.ocelot.base.domCore.dom.DomKeyEvent;
import jetbrains.ocelot.base.domCore.dom.DomWindow;
import jetbrains.ocelot.base.event.Key;
import jetbrains.ocelot.base.event.KeyStrokeSpec;
import jetbrains.ocelot.base.event.dom.DomEventUtil;
import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.base.registration.Registration;

/**
 * Listens for key events on a root target and passes them to the handlers registered for matching key strokes.
 */
public final class RootEventListener {
    public static RootEventListener document() {
        return new RootEventListener(DomWindow.document());
    }

    /**
     * Every matching entry runs, not only the first, and HashMap order means handlers run in no
     * set order.
     */
    private static void iterateThroughHandlers(DomKeyEvent event, Map<KeyStrokeSpec, Consumer<DomKeyEvent>> handlers) {
        handlers
                .entrySet()
                .forEach(entry -> {
                    if (DomEventUtil.matches(event, entry.getKey())) {
                        entry.getValue().accept(event);
                    }
                });
    }

    private Map<KeyStrokeSpec, Consumer<DomKeyEvent>> myKeyDownHandlers = new HashMap<>();
    private Map<KeyStrokeSpec, Consumer<DomKeyEvent>> myKeyPressHandlers = new HashMap<>();
    private final DomEventTarget myRoot;

    private RootEventListener(DomEventTarget root) {
        myRoot = root;
    }

    private Registration processEvent(DomEventType<DomKeyEvent> event, Map<KeyStrokeSpec, Consumer<DomKeyEvent>> handlers) {
        return myRoot.on(event, evt -> iterateThroughHandlers(evt, handlers));
    }

    /**
     * A second handler for an equal spec replaces the first one in the map.
     */
    public RootEventListener onKeyDown(KeyStrokeSpec keyStrokeSpec, Consumer<DomKeyEvent> handler) {
        myKeyDownHandlers.put(keyStrokeSpec, handler);
        return this;
    }

    public RootEventListener onKeyPress(KeyStrokeSpec keyStrokeSpec, Consumer<DomKeyEvent> handler) {
        myKeyPressHandlers.put(keyStrokeSpec, handler);
        return this;
    }

    public RootEventListener onKeyEnter(Consumer<DomKeyEvent> handler) {
        return onKeyPress(new KeyStrokeSpec(Key.ENTER), handler);
    }

    public RootEventListener onKeyDown(Consumer<DomKeyEvent> handler) {
        return onKeyDown(new KeyStrokeSpec(Key.DOWN), handler);
    }

    /**
     * Arrow up, like arrow down, is bound on key-down, while Enter uses key-press.
     */
    public RootEventListener onKeyUp(Consumer<DomKeyEvent> handler) {
        return onKeyDown(new KeyStrokeSpec(Key.UP), handler);
    }

    /**
     * Removing the returned registration detaches both DOM listeners; each call attaches a new
     * pair.
     */
    public Registration register() {
        return Registration.from(
                processEvent(DomEventType.KEY_DOWN, myKeyDownHandlers),
                processEvent(DomEventType.KEY_PRESS, myKeyPressHandlers)
        );
    }
}
