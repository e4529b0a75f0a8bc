/*
 * Browser-side jobs, each registered under a name in a map and given a Done that it passes once
 * its assertions hold. The jobs run against real DOM elements built with DomHelper, firing mouse
 * events through BrowserJobs.mouse and key events through the key native. They check
 * localStorage-backed properties, input validation, mouse selection, keyboard navigation and a
 * document-level key listener. clearStorage and the disposals inside the jobs keep one job from
 * leaking state into another.
 */
package jetbrains.datalore.platform.services;

import static jetbrains.ocelot.base.domCore.helper.DomHelper.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jetbrains.datalore.base.json.persister.JsonPersisters;
import jetbrains.datalore.base.json.persister.PersistenceId;
import jetbrains.datalore.platform.services.props.AppProperties;
import jetbrains.datalore.platform.services.props.LocalStorageBooleanProperty;
import jetbrains.datalore.platform.services.props.LocalStoragePropertyProviderModule;
import jetbrains.datalore.platform.services.util.DomValidation;
import jetbrains.datalore.platform.services.util.events.RootEventListener;
import jetbrains.datalore.platform.services.util.model.ClientProperty;
import jetbrains.datalore.platform.services.util.selection.KeyNavigationController;
import jetbrains.datalore.platform.services.util.selection.SelectionController;
import jetbrains.ocelot.base.domCore.BrowserJobs;
import jetbrains.ocelot.base.domCore.BrowserJobs.Done;
import jetbrains.ocelot.base.domCore.BrowserJobs.Job;
import jetbrains.ocelot.base.domCore.dom.DomElement;
import jetbrains.ocelot.base.domCore.dom.DomWindow;
import jetbrains.ocelot.base.domCore.dom.InputDomElement;
import jetbrains.ocelot.base.domCore.js.JsObject;
import jetbrains.ocelot.base.observable.collections.list.ObservableArrayList;
import jetbrains.ocelot.base.registration.Registration;

import org.teavm.jso.JSBody;

public final class PlatformJobs {
  /**
   * Names in the map are the keys by which a job is looked up; each value is a method reference
   * taking Done.
   */
  public static void register(Map<String, Job> jobs) {
    jobs.put("localStorageProperties", PlatformJobs::localStorageProperties);
    jobs.put("domValidation", PlatformJobs::domValidation);
    jobs.put("selectionController", PlatformJobs::selectionController);
    jobs.put("keyNavigation", PlatformJobs::keyNavigation);
    jobs.put("rootEventListener", PlatformJobs::rootEventListener);
  }

  /**
   * Fires a bubbling, cancelable event of the given type with only keyCode and metaKey set. Per
   * the DOM, dispatchEvent returns false when a handler called preventDefault, so a false result
   * means the key was handled.
   */
  @JSBody(params = {"target", "type", "code", "meta"}, script = "return target.dispatchEvent(Object.assign(new Event(type,"
      + " {bubbles: true, cancelable: true}), {keyCode: code, metaKey: meta, ctrlKey: false, shiftKey: false}));")
  private static native boolean key(JsObject target, String type, int code, boolean meta);

  @JSBody(script = "localStorage.clear();")
  private static native void clearStorage();

  private static void localStorageProperties(Done done) {
    // Starts from empty storage so values from earlier runs do not show through.
    clearStorage();
    Registration provider = AppProperties.getInstance().setProvider(
        LocalStoragePropertyProviderModule.providePropertyProvider());
    LocalStorageBooleanProperty flag = new LocalStorageBooleanProperty("flag");
    // Trace: an unset flag reads false and is absent, yet hasWithDefaultTrue answers true for it.
    // After set(true) it is present, and a new property with the same key reads true.
    assertEquals(false, flag.get());
    assertFalse(AppProperties.getInstance().has("flag"));
    assertTrue(AppProperties.getInstance().hasWithDefaultTrue("flag"));
    flag.set(true);
    assertTrue(AppProperties.getInstance().has("flag"));
    assertEquals(true, new LocalStorageBooleanProperty("flag").get());
    // Removing the provider registration makes has return false again, even though the flag was
    // written.
    provider.remove();
    assertFalse(AppProperties.getInstance().has("flag"));

    PersistenceId id = new PersistenceId("name");
    assertEquals("first", new ClientProperty<>(id, JsonPersisters.STRING, "first").get());
    new ClientProperty<>(id, JsonPersisters.STRING, "default").set("second");
    // The PersistenceId name is the storage key, and the value is stored as JSON, hence the
    // quotes. A later property with another default reads the stored value, not its own default.
    assertEquals("\"second\"", DomWindow.localStorage().getItem("name"));
    assertEquals("second", new ClientProperty<>(id, JsonPersisters.STRING, "default").get());
    done.pass();
  }

  private static void domValidation(Done done) {
    // Required, field name and minimum length come from attributes. Errors are built from the
    // field name, e.g. Name is less than 3 for the value ab.
    InputDomElement name = inputText(validationRequired(true), validationFieldName("Name"), validationMinLength(3));
    assertFalse(DomValidation.validate(name));
    assertEquals("Name is required", DomValidation.getError(name));
    name.setValue("ab");
    assertFalse(DomValidation.validate(name));
    assertEquals("Name is less than 3", DomValidation.getError(name));
    name.setValue("abc");
    assertTrue(DomValidation.validate(name));
    assertEquals("", DomValidation.getError(name));

    InputDomElement email = inputText(validationEmail(true), validationFieldName("Email"));
    InputDomElement emails = inputText(attr(DomValidation.EMAILS_ATTR, "true"));
    // Each pair holds a rejected value and an accepted one. A value with a comma goes to the
    // multi-address field, where addresses split by a comma or a space are all accepted.
    for (String[] c : new String[][] {{"a@b", "a@b.io"}, {"a@b.io, c", "a@b.io, c@d.org x@y.z"}}) {
      InputDomElement input = c[0].contains(",") ? emails : email;
      input.setValue(c[0]);
      // A failing validate with false as the second argument leaves the error text empty.
      assertFalse(c[0], DomValidation.validate(input, false));
      assertEquals("", DomValidation.getError(input));
      input.setValue(c[1]);
      assertTrue(c[1], DomValidation.validate(input));
    }
    email.setValue("nope");
    assertFalse(DomValidation.validate(email));
    assertEquals("Email is not valid", DomValidation.getError(email));
    done.pass();
  }

  private static void selectionController(Done done) {
    // The list is mutable because an item is removed later to check that the selection follows.
    List<String> items = new ArrayList<>(Arrays.asList("a", "b", "c", "d"));
    ObservableArrayList<String> selected = new ObservableArrayList<>();
    SelectionController<String> controller = new SelectionController<>(items, selected);
    List<DomElement> views = new ArrayList<>();
    List<Registration> regs = new ArrayList<>();
    for (String item : items) {
      DomElement li = li(attrs(), innerText(item));
      regs.add(controller.registerOn(item, li));
      views.add(li);
    }
    // Trace: a plain click selects b alone, and the first flag adds d. The second flag on b gives
    // d, b, c. A plain mousedown on a also replaces the selection, leaving a alone.
    BrowserJobs.mouse(views.get(1), "click", false, false);
    assertEquals(Arrays.asList("b"), selected);
    BrowserJobs.mouse(views.get(3), "click", true, false);
    assertEquals(Arrays.asList("b", "d"), selected);
    BrowserJobs.mouse(views.get(1), "click", false, true);
    assertEquals(Arrays.asList("d", "b", "c"), selected);
    BrowserJobs.mouse(views.get(0), "mousedown", false, false);
    assertEquals(Arrays.asList("a"), selected);
    BrowserJobs.mouse(views.get(2), "click", false, true);
    // After a is unregistered and removed from the items, it is expected to drop out of the
    // selection. views still holds four elements, so index 3 is still d.
    regs.get(0).remove();
    items.remove("a");
    assertEquals(Arrays.asList("b", "c"), selected);
    BrowserJobs.mouse(views.get(3), "click", true, false);
    assertEquals(Arrays.asList("b", "c", "d"), selected);
    done.pass();
  }

  private static void keyNavigation(Done done) {
    List<String> items = Arrays.asList("a", "b", "c");
    ObservableArrayList<String> first = new ObservableArrayList<>();
    ObservableArrayList<String> second = new ObservableArrayList<>();
    // Two controllers share the items and both listen on the body; the newer one gets keys first.
    KeyNavigationController<String> older = new KeyNavigationController<>(new SelectionController<>(items, first));
    KeyNavigationController<String> newer = new KeyNavigationController<>(new SelectionController<>(items, second));
    DomElement body = BrowserJobs.body();
    // Key code 40, the down arrow, is handled by the newer controller only: it selects a in second
    // while first stays empty.
    assertFalse(key(body, "keydown", 40, false));
    assertEquals(Arrays.asList("a"), second);
    assertEquals(Arrays.asList(), first);
    // Meta with key code 65 selects every item; without meta, the event is not prevented.
    assertFalse(key(body, "keydown", 65, true));
    assertEquals(Arrays.asList("a", "b", "c"), second);
    assertTrue("plain A", key(body, "keydown", 65, false));
    // Once the newer controller is disposed, the older one takes the down arrow. After both are
    // disposed, nothing handles it and first stays unchanged.
    newer.dispose();
    key(body, "keydown", 40, false);
    assertEquals(Arrays.asList("a"), first);
    older.dispose();
    assertTrue("unbound", key(body, "keydown", 40, false));
    assertEquals(Arrays.asList("a"), first);
    done.pass();
  }

  private static void rootEventListener(Done done) {
    // Trace: of the keypress and the keydown with code 13, only one is expected to record enter.
    // Keydown 40 records down and 38 records up, and the keydown after remove records nothing.
    List<String> seen = new ArrayList<>();
    Registration reg = RootEventListener.document()
        .onKeyEnter(e -> seen.add("enter"))
        .onKeyDown(e -> seen.add("down"))
        .onKeyUp(e -> seen.add("up"))
        .register();
    DomElement body = BrowserJobs.body();
    key(body, "keypress", 13, false);
    key(body, "keydown", 40, false);
    key(body, "keydown", 13, false);
    key(body, "keydown", 38, false);
    reg.remove();
    key(body, "keydown", 40, false);
    assertEquals(Arrays.asList("enter", "down", "up"), seen);
    done.pass();
  }

  /**
   * Private constructor: only the static register method and the jobs are used.
   */
  private PlatformJobs() {
  }
}
