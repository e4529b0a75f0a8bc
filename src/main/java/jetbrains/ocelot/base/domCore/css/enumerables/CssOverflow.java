package jetbrains.ocelot.base.domCore.css.enumerables;

/**
 * Values of the CSS overflow properties.
 */
public enum CssOverflow {
  VISIBLE, HIDDEN, SCROLL, AUTO;

  public String getCssName() {
    // The lower-case constant name is the CSS keyword, so HIDDEN gives "hidden". Renaming a
    // constant changes the CSS written.
    return name().toLowerCase();
  }
}
