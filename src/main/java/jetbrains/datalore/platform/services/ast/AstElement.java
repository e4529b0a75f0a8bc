/*
 * Declares a navigable composite tree element that exposes its code text and a separate debug
 * text.
 */
package jetbrains.datalore.platform.services.ast;

import jetbrains.ocelot.base.composite.NavComposite;

public interface AstElement extends NavComposite<AstElement> {
  String getCodeText();

  String getDebugText();
}
