/*
 * Each factory asks the window's document for a new element by tag name; the element stays
 * detached until appended. Specialised types come from uncheckedCast, which does no runtime check,
 * so each tag and its returned type must be kept matched by hand.
 */
package jetbrains.ocelot.base.domCore.dom;

/**
 * Creates detached elements of the window's document.
 */
public final class DomApi {
  public static DomElement createElement(String tag) {
    return DomWindow.document().createElement(tag);
  }

  public static DomElement createDiv() {
    return createElement("div");
  }

  public static IframeDomElement createIframe() {
    return createElement("iframe").uncheckedCast();
  }

  public static DomElement createList() {
    return createElement("ul");
  }

  public static DomElement createLi() {
    return createElement("li");
  }

  public static DomElement createSpan() {
    return createElement("span");
  }

  /**
   * Level 1 to 6, giving h1 to h6.
   */
  public static DomElement createHeader(int level) {
    // The tag is "h" plus the number as given, so 2 gives "h2".
    return createElement("h" + level);
  }

  /**
   * An empty type leaves the browser default, a text input.
   */
  public static InputDomElement createInput(String type) {
    InputDomElement input = createElement("input").uncheckedCast();
    // Only a non-empty type is written as the attribute, for example "checkbox".
    if (!type.isEmpty()) {
      input.setAttribute("type", type);
    }
    return input;
  }

  public static TextAreaDomElement createTextArea() {
    return createElement("textarea").uncheckedCast();
  }

  public static DomElement createAnchor() {
    return createElement("a");
  }

  public static DomElement createButton() {
    return createElement("button");
  }

  public static DomElement createLabel() {
    return createElement("label");
  }

  public static ImageDomElement createImage() {
    return createElement("img").uncheckedCast();
  }

  private DomApi() {
  }
}
