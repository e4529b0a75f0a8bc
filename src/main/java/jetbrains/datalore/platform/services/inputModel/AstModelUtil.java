/*
 * Finds the nearest sibling of an AST node that is itself an AstElement, skipping over any node
 * wrappers in between that are not.
 */
package jetbrains.datalore.platform.services.inputModel;

import jetbrains.datalore.platform.services.ast.AstElement;
import jetbrains.ocelot.ot.model.wrapper.NodeWrapper;

public final class AstModelUtil {

    public static <ElementT extends NodeWrapper<?> & AstElement> AstElement nextSibling(ElementT element) {
        NodeWrapper<?> next = element.getNextSibling();
        // Loop ends either on an AstElement or on null; for siblings [X, B] where only B is an
        // AstElement, X is skipped and B is returned.
        while (next != null && !(next instanceof AstElement)) {
            next = next.getNextSibling();
        }
        // instanceof is false for null, so an exhausted chain gives null.
        return next instanceof AstElement ? (AstElement) next : null;
    }

    public static <ElementT extends NodeWrapper<?> & AstElement> AstElement prevSibling(ElementT element) {
        NodeWrapper<?> prev = element.getPrevSibling();
        while (prev != null && !(prev instanceof AstElement)) {
            prev = prev.getPrevSibling();
        }
        return prev instanceof AstElement ? (AstElement) prev : null;
    }

    private AstModelUtil() {
    }
}
