/*
 * Each read wraps the node at the index through the context, which reuses the kept wrapper or
 * makes one with its factories. Each write first registers the given wrapper for its node, so a
 * later read returns that same object, and then changes the node list. Listeners attach to the
 * node list and get its events mapped to wrappers, with the index unchanged.
 */
package jetbrains.ocelot.ot.model.wrapper;

import java.util.AbstractList;

import jetbrains.ocelot.base.function.Function;
import jetbrains.ocelot.base.observable.collections.CollectionItemEvent;
import jetbrains.ocelot.base.observable.collections.CollectionListener;
import jetbrains.ocelot.base.observable.collections.list.ObservableList;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.ot.model.node.Node;

/**
 * A live view of a child list of a node as the wrappers of its nodes; edits go to the node list.
 */
final class WrapperList<WrapperT extends NodeWrapper<?>> extends AbstractList<WrapperT> implements ObservableList<WrapperT> {
  private final WrapperContext myContext;
  private final ObservableList<Node> myNodes;

  WrapperList(WrapperContext context, ObservableList<Node> nodes) {
    myContext = context;
    myNodes = nodes;
  }

  @Override
  public WrapperT get(int index) {
    return myContext.getWrapperFor(myNodes.get(index));
  }

  @Override
  public int size() {
    return myNodes.size();
  }

  @Override
  public void add(int index, WrapperT wrapper) {
    // Registering before the insert means listeners, which look wrappers up while the event fires,
    // find this wrapper rather than a fresh one from a factory.
    myContext.register(wrapper.getNode(), wrapper);
    myNodes.add(index, wrapper.getNode());
  }

  @Override
  public WrapperT set(int index, WrapperT wrapper) {
    // The old wrapper is read before the node list changes, since afterwards the index holds the
    // new node.
    WrapperT old = get(index);
    myContext.register(wrapper.getNode(), wrapper);
    myNodes.set(index, wrapper.getNode());
    return old;
  }

  @Override
  public WrapperT remove(int index) {
    WrapperT old = get(index);
    myNodes.remove(index);
    return old;
  }

  @Override
  public Registration addListener(CollectionListener<? super WrapperT> listener) {
    return myNodes.addListener(WrapperList.<Node, WrapperT>mapped(listener, myContext::getWrapperFor));
  }

  /**
   * Tells the listener of the wrapped items each change of the source items, in wrapped form.
   */
  static <SourceT, ItemT> CollectionListener<SourceT> mapped(final CollectionListener<? super ItemT> listener, final Function<SourceT, ItemT> wrap) {
    return new CollectionListener<SourceT>() {
      @Override
      public void onItemAdded(CollectionItemEvent<? extends SourceT> event) {
        listener.onItemAdded(map(event));
      }

      @Override
      public void onItemSet(CollectionItemEvent<? extends SourceT> event) {
        listener.onItemSet(map(event));
      }

      @Override
      public void onItemRemoved(CollectionItemEvent<? extends SourceT> event) {
        listener.onItemRemoved(map(event));
      }

      private CollectionItemEvent<ItemT> map(CollectionItemEvent<? extends SourceT> event) {
        // For an add or remove one of the items is null; with getWrapperFor as the mapper, null
        // maps to null, so the mapped event keeps that shape.
        return new CollectionItemEvent<>(wrap.apply(event.getOldItem()), wrap.apply(event.getNewItem()), event.getIndex());
      }
    };
  }
}
