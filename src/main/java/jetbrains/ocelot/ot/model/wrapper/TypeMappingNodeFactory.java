package jetbrains.ocelot.ot.model.wrapper;

import java.util.function.BiFunction;

import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeConceptId;

/**
 * Wraps the nodes of the one concept of its {@link Type}; nodes of other concepts are left to other
 * factories.
 */
public final class TypeMappingNodeFactory implements NodeWrapperFactory {
  private final Type<?> myType;

  /**
   * The factory knows one concept only; add one factory per concept to a context.
   */
  public TypeMappingNodeFactory(Type<?> type) {
    myType = type;
  }

  @Override
  public NodeWrapper<?> createWrapperFor(WrapperContext ctx, Node node) {
    // Concepts are compared with equals; a node with another or a null concept gives null, so the
    // next factory is asked.
    return myType.myConceptId.equals(node.getConceptId()) ? myType.myConstructor.apply(ctx, node) : null;
  }

  /**
   * A node concept with the constructor of its wrapper class.
   */
  public static final class Type<WrapperT extends NodeWrapper<?>> {
    private final NodeConceptId myConceptId;
    private final BiFunction<WrapperContext, Node, WrapperT> myConstructor;

    public Type(NodeConceptId conceptId, BiFunction<WrapperContext, Node, WrapperT> constructor) {
      myConceptId = conceptId;
      myConstructor = constructor;
    }
  }
}
