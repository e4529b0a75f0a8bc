/*
 * Builds a demo page with three independent parts. The first is a two-field form checked on
 * demand. The second is a list whose selection follows clicks and arrow keys and is echoed to a
 * status line. The third is a checkbox whose state survives reloads through localStorage and is
 * mirrored on the list as a data attribute.
 */
package example;

import static jetbrains.ocelot.base.domCore.helper.DomHelper.*;

import java.util.Arrays;
import java.util.List;

import jetbrains.datalore.platform.services.props.LocalStorageBooleanProperty;
import jetbrains.datalore.platform.services.util.DomValidation;
import jetbrains.datalore.platform.services.util.selection.KeyNavigationController;
import jetbrains.datalore.platform.services.util.selection.SelectionController;
import jetbrains.ocelot.base.domCore.dom.DomElement;
import jetbrains.ocelot.base.domCore.dom.DomEventType;
import jetbrains.ocelot.base.domCore.dom.InputDomElement;
import jetbrains.ocelot.base.domCore.event.DomEvent;
import jetbrains.ocelot.base.observable.collections.CollectionAdapter;
import jetbrains.ocelot.base.observable.collections.CollectionItemEvent;
import jetbrains.ocelot.base.observable.collections.list.ObservableArrayList;

import org.teavm.jso.JSBody;

/**
 * A form checked with DomValidation, a list selected with the mouse and the arrow keys, and a flag
 * kept in localStorage.
 */
public final class BrowserExample {
  @JSBody(params = {"element", "text"}, script = "element.textContent = text;")
  private static native void setText(DomElement element, String text);

  @JSBody(params = "element", script = "document.body.appendChild(element);")
  private static native void show(DomElement element);

  public static void main(String[] args) {
    InputDomElement name = inputText(placeholder("Name"), validationRequired(true), validationFieldName("Name"),
        validationMinLength(3));
    InputDomElement email = inputEmail(placeholder("E-mail"), validationRequired(true), validationEmail(true),
        validationFieldName("E-mail"));
    DomElement formStatus = span(className("status"));
    DomElement check = button(attrs(type("button")), innerText("Check"));
    check.on(DomEventType.CLICK, event -> {
      // The non-short-circuit & validates both fields even when the first fails, so both fields'
      // error texts are joined into the status. For example, a two-letter name and an empty e-mail
      // report both problems at once.
      boolean valid = DomValidation.validate(name) & DomValidation.validate(email);
      setText(formStatus, valid ? "The form is valid" : DomValidation.getError(name) + " " + DomValidation.getError(email));
    });

    List<String> items = Arrays.asList("Apples", "Pears", "Plums", "Cherries");
    ObservableArrayList<String> selected = new ObservableArrayList<>();
    // The controller works over the fixed item list and writes the current selection into
    // selected, whose changes drive the status line below.
    SelectionController<String> selection = new SelectionController<>(items, selected);
    new KeyNavigationController<>(selection);
    // tabIndex 0 makes the list focusable, so it can receive the key events that arrow navigation
    // uses.
    DomElement list = ul(attrs(className("items"), tabIndex(0)));
    for (String item : items) {
      DomElement li = li(attrs(), innerText(item));
      selection.registerOn(item, li);
      list.appendChild(li);
    }
    DomElement listStatus = span(className("status"));
    // Both additions and removals rewrite the whole status from the list, so the status always
    // shows the full current selection.
    selected.addListener(new CollectionAdapter<String>() {
      @Override
      public void onItemAdded(CollectionItemEvent<? extends String> e) {
        setText(listStatus, "Selected: " + selected);
      }

      @Override
      public void onItemRemoved(CollectionItemEvent<? extends String> e) {
        setText(listStatus, "Selected: " + selected);
      }
    });

    LocalStorageBooleanProperty compact = new LocalStorageBooleanProperty("example.compact");
    InputDomElement compactBox = input(type("checkbox"), id("compact"));
    // Boolean.TRUE.equals leaves the box unchecked when the stored value is false or null.
    compactBox.setChecked(Boolean.TRUE.equals(compact.get()));
    list.setAttribute("data-compact", String.valueOf(compact.get()));
    // A change updates the stored flag and the list attribute together, so both keep matching the
    // box.
    DomEvent.onCheckboxChanged(compactBox, checked -> {
      compact.set(checked);
      list.setAttribute("data-compact", String.valueOf(checked));
    });

    show(div(className("form"), name, email, check, formStatus));
    show(div(className("flag"), compactBox, label(attr("for", "compact"), innerText("Compact list (kept on reload)"))));
    show(list);
    show(listStatus);
  }

  private BrowserExample() {
  }
}
