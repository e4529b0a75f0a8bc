/*
 * Builds DOM elements declaratively. Factory methods such as div, span or input create an element
 * through DomApi, then initElement applies each Attribute in order and appends the children in
 * order. Attribute values come from attr, which wraps a name/value pair as SimpleAttribute, or
 * from style, which bundles StyleProperty lambdas that edit the element's style map. Every
 * overload that takes one Attribute or none builds a fresh Attributes list, so no list is shared
 * between calls.
 */
package jetbrains.ocelot.base.domCore.helper;

import jetbrains.ocelot.base.domCore.css.CssUnit;
import jetbrains.ocelot.base.domCore.css.enumerables.CssOverflow;
import jetbrains.ocelot.base.domCore.dom.DomApi;
import jetbrains.ocelot.base.domCore.dom.DomElement;
import jetbrains.ocelot.base.domCore.dom.DomNode;
import jetbrains.ocelot.base.domCore.dom.DomWindow;
import jetbrains.ocelot.base.domCore.dom.IframeDomElement;
import jetbrains.ocelot.base.domCore.dom.ImageDomElement;
import jetbrains.ocelot.base.domCore.dom.InputDomElement;
import jetbrains.ocelot.base.domCore.dom.TextAreaDomElement;

public final class DomHelper {
  //region common
  public static void addChildren(DomNode parent, DomNode... children) {
    // Appends in argument order, so the first argument becomes the earliest of the new children. A
    // node that is already attached elsewhere is moved, not copied, as DOM appendChild does.
    for (DomNode child : children) {
      parent.appendChild(child);
    }
  }
  //endregion common

  //region attributes
  public static Attributes attrs(final Attribute... props) {
    // Each call builds a new list, so chaining attr on the result never alters another element's
    // attributes.
    return new Attributes(props);
  }

  public static Attribute attr(final String name, final String value) {
    // Only stores the pair; setAttribute runs later, when initElement applies it.
    return new SimpleAttribute(name, value);
  }

  public static Attribute className(final String className) {
    // A single name goes through classNames, so className("x") yields class="x".
    return classNames(className);
  }

  public static Attribute classNames(final String... classNames) {
    // Joins the names with one space between them, so classNames("btn", "active") gives "btn
    // active". Names are neither trimmed nor deduplicated, and an empty argument list yields an
    // empty class value.
    StringBuilder classNamesValue = new StringBuilder();
    boolean first = true;

    for (String className : classNames) {
      // The first name gets no separator, and each later name is preceded by one space.
      if (first) first = false;
      else classNamesValue.append(" ");

      classNamesValue.append(className);
    }

    return attr("class", classNamesValue.toString());
  }

  public static Attribute id(final String id) {
    return attr("id", id);
  }

  public static Attribute href(final String href) {
    return attr("href", href);
  }

  public static Attribute type(final String type) {
    return attr("type", type);
  }

  public static Attribute title(final String title) {
    return attr("title", title);
  }

  public static Attribute tabIndex(final int i) {
    // DOM attributes are strings, so the number is written as decimal text: tabIndex(-1) sets
    // tabindex="-1".
    return attr("tabindex", Integer.toString(i));
  }

  public static Attribute draggable(final boolean value) {
    // Writes the literal text "true" or "false".
    return attr("draggable", Boolean.toString(value));
  }

  public static Attribute placeholder(final String placeholder) {
    return attr("placeholder", placeholder);
  }

  public static Attribute validationEmail(final boolean value) {
    // Stored as data-* attribute text; nothing in this class reads it back.
    return attr("data-validation-email", Boolean.toString(value));
  }

  public static Attribute validationRequired(final boolean value) {
    return attr("data-validation-required", Boolean.toString(value));
  }

  public static Attribute validationFieldName(final String name) {
    return attr("data-validation-field-name", name);
  }

  public static Attribute validationMinLength(final int length) {
    return attr("data-validation-min-length", Integer.toString(length));
  }

  public static Attribute style(final StyleProperty... props) {
    // The properties are not applied here; StyleAttribute applies them in order once initElement
    // runs.
    return new StyleAttribute(props);
  }

  public static StyleProperty width(double value) {
    // Defaults to pixels, so width(120) behaves like width(120, CssUnit.PX).
    return width(value, CssUnit.PX);
  }

  public static StyleProperty width(double value, CssUnit unit) {
    // Returns a deferred setter; no DOM access happens until StyleAttribute calls it with the
    // element's style map.
    return styleMap -> styleMap.setWidth(value, unit);
  }

  public static StyleProperty height(double value) {
    return styleMap -> styleMap.setHeight(value);
  }

  public static StyleProperty height(double value, CssUnit unit) {
    return styleMap -> styleMap.setHeight(value, unit);
  }

  public static StyleProperty overflow(CssOverflow overflow) {
    return styleMap -> styleMap.setOverflow(overflow);
  }

  public static StyleProperty overflowY(CssOverflow overflow) {
    return styleMap -> styleMap.setOverflowY(overflow);
  }

  public static StyleProperty margin(double value) {
    return styleMap -> styleMap.setMargin(value);
  }

  public static StyleProperty userSelect(String value) {
    return styleMap -> styleMap.setUserSelect(value);
  }
  //endregion attributes

  //region major elements
  public static DomNode innerText(final String text) {
    // Uses the main window's document, so it needs a page context where the global window exists.
    return DomWindow.document().createTextNode(text);
  }

  public static DomElement div(DomNode... children) {
    // An empty Attributes list, so only the children are added.
    return div(attrs(), children);
  }

  public static DomElement div(Attribute prop, DomNode... children) {
    // Wraps the single attribute in its own new list before delegating.
    return div(attrs(prop), children);
  }

  public static DomElement div(Attributes attrs, DomNode... children) {
    return initElement(DomApi.createDiv(), attrs, children);
  }

  public static IframeDomElement iframe(final Attributes attrs) {
    return initElement(DomApi.createIframe(), attrs);
  }

  public static DomElement ul(Attribute prop, DomNode... children) {
    return ul(attrs(prop), children);
  }

  public static DomElement ul(Attributes attrs, DomNode... children) {
    return initElement(DomApi.createList(), attrs, children);
  }

  public static DomElement li(Attribute prop, DomNode... children) {
    return li(attrs(prop), children);
  }

  public static DomElement li(Attributes attrs, DomNode... children) {
    return initElement(DomApi.createLi(), attrs, children);
  }

  public static DomElement span(DomNode... children) {
    return span(attrs(), children);
  }

  public static DomElement span(Attribute prop, DomNode... children) {
    return span(attrs(prop), children);
  }

  public static DomElement span(Attributes attrs, DomNode... children) {
    return initElement(DomApi.createSpan(), attrs, children);
  }

  public static DomElement h(final int level, DomNode... children) {
    return h(level, attrs(), children);
  }

  public static DomElement h(final int level, Attribute prop, DomNode... children) {
    return h(level, attrs(prop), children);
  }

  public static DomElement h(final int level, final Attributes attrs, DomNode... children) {
    // The level goes to DomApi.createHeader unchanged.
    return initElement(DomApi.createHeader(level), attrs, children);
  }
  //endregion major elements

  //region input
  public static InputDomElement inputText(final Attribute... props) {
    // The type attribute is added after the caller's props, so it wins: inputText(type("email"))
    // still ends with type="text", because attributes apply in order and the last write stays.
    return input(attrs(props).attr(type("text")));
  }

  public static InputDomElement inputEmail(final Attribute... props) {
    return input(attrs(props).attr(type("email")));
  }

  public static InputDomElement inputPassword(final Attribute... props) {
    return input(attrs(props).attr(type("password")));
  }

  public static InputDomElement input(final Attribute... props) {
    return input(attrs(props));
  }

  public static InputDomElement input(final Attributes attrs) {
    // Inputs take attributes only; no children are appended.
    return initElement(DomApi.createInput(""), attrs);
  }

  public static TextAreaDomElement textArea(final Attribute... props) {
    return initElement(DomApi.createTextArea(), attrs(props));
  }
  //endregion input

  //region anchor

  public static DomElement anchor(Attribute prop, DomNode... children) {
    return anchor(attrs(prop), children);
  }

  public static DomElement anchor(final Attributes attrs, DomNode... children) {
    return initElement(DomApi.createAnchor(), attrs, children);
  }
  //endregion anchor

  //region button
  public static DomElement button(Attribute prop, DomNode... children) {
    return button(attrs(prop), children);
  }

  public static DomElement button(final Attributes attrs, DomNode... children) {
    return initElement(DomApi.createButton(), attrs, children);
  }
  //endregion button

  //region label
  public static DomElement label(Attribute prop, DomNode... children) {
    return label(attrs(prop), children);
  }

  public static DomElement label(final Attributes attrs, DomNode... children) {
    return initElement(DomApi.createLabel(), attrs, children);
  }
  //endregion label

  //region img
  public static ImageDomElement img() {
    return img(attrs());
  }

  public static ImageDomElement img(Attribute prop, DomNode... children) {
    return img(attrs(prop), children);
  }


  public static ImageDomElement img(final Attributes attrs, DomNode... children) {
    return initElement(DomApi.createImage(), attrs, children);
  }
  //endregion img

  //region element
  public static DomElement element(String tag, DomNode... children) {
    return element(tag, attrs(), children);
  }

  public static DomElement element(String tag, Attribute prop, DomNode... children) {
    return element(tag, attrs(prop), children);
  }

  public static DomElement element(String tag,
                                   final Attributes attributes, DomNode... children) {
    return initElement(DomApi.createElement(tag), attributes, children);
  }
  //endregion element

  private static <ElementT extends DomElement> ElementT initElement(final ElementT element,
                                                                   final Attributes attributes, final DomNode... children) {
    // Attributes are applied first, in list order, so for a repeated name the last entry's value
    // remains on the element.
    for (Attribute attr : attributes.getAttributes()) {
      attr.apply(element);
    }
    // Children are appended only after every attribute has been applied, in the order given.
    DomHelper.addChildren(element, children);
    // Returns the same instance it received, typed as its subtype, so callers keep methods such as
    // those of InputDomElement.
    return element;
  }

  /**
   * The private constructor means the class offers only its static factories.
   */
  private DomHelper() {
  }
}
