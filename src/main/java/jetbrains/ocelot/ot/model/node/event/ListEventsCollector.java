/*
 * Records a node list at construction and then follows it through list add and remove events and
 * model change events. collect compares the recorded list with the current one and builds a list
 * of ADDED, REMOVED and MODIFIED events. Indexes in these events refer to positions while the
 * events are replayed in order. checkEvents replays those events on a copy of the recorded ids and
 * checks that the result matches the current list. The listeners stay registered until dispose is
 * called.
 */
package jetbrains.ocelot.ot.model.node.event;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jetbrains.ocelot.base.observable.collections.CollectionAdapter;
import jetbrains.ocelot.base.observable.collections.CollectionItemEvent;
import jetbrains.ocelot.base.observable.collections.list.ObservableList;
import jetbrains.ocelot.base.registration.Disposable;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.ot.model.node.Model;
import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeId;

/**
 * Must be disposed.
 *
 * Checks if the content of <code>list</code> could be obtained from <code>initialList</code>
 * only by events for ADD and REMOVE. To do this it collects the events and then applies them to the
 * copy of the initial list. If the result list equals to the current list, then checkEvents returns true.
 */
public class ListEventsCollector implements Disposable {
  public enum EventType {
    ADDED, REMOVED, MODIFIED
  }

  /**
   * A value object: two events are equal when their type, index and node id all match.
   */
  public static class Event {
    private final EventType myEventType;
    private final int myIndex;
    private final NodeId myId;

    Event(EventType eventType, int index, NodeId id) {
      myEventType = eventType;
      myIndex = index;
      myId = id;
    }

    @Override
    public String toString() {
      return "Event{" +
        "myEventType=" + myEventType +
        ", myId=" + myId +
        ", myIndex=" + myIndex +
        '}';
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      Event event = (Event) o;

      if (myIndex != event.myIndex) return false;
      if (myEventType != event.myEventType) return false;
      return myId.equals(event.myId);

    }

    @Override
    public int hashCode() {
      int result = myEventType.hashCode();
      result = 31 * result + myIndex;
      result = 31 * result + myId.hashCode();
      return result;
    }

    public EventType getEventType() {
      return myEventType;
    }

    public NodeId getId() {
      return myId;
    }

    public int getIndex() {
      return myIndex;
    }
  }

  /**
   * Recorded at construction and never updated, so collect always compares against the list as it
   * was then.
   */
  private final List<Node> myInitialList;
  private final Set<NodeId> myInitialIds;
  private final List<Node> myList;
  /**
   * Follows the live list through its listener. Modification tracking uses it to decide which
   * nodes count as list elements.
   */
  private final Set<NodeId> myCurrentIds;
  /**
   * Collects ids of nodes changed while they were in the list. Entries are never removed, even if
   * the node leaves the list later.
   */
  private final Set<NodeId> myModifiedIds;
  
  private final Registration myListReg;
  private final Registration myModelReg;

  public ListEventsCollector(Model model, ObservableList<Node> list) {
    // A copy, so later changes to the live list do not affect the recorded snapshot.
    myInitialList = new ArrayList<>(list);
    myList = list;
    myInitialIds = new HashSet<>();
    for (Node node : list) {
      // Throws for any initial node without an id, so construction fails on such lists.
      addId(myInitialIds, node);
    }
    myCurrentIds = new HashSet<>(myInitialIds);

    myListReg = list.addListener(new CollectionAdapter<Node>() {
      @Override
      public void onItemAdded(CollectionItemEvent<? extends Node> event) {
        addId(myCurrentIds, event.getNewItem());
      }

      @Override
      public void onItemRemoved(CollectionItemEvent<? extends Node> event) {
        myCurrentIds.remove(event.getOldItem().getId());
      }
    });

    myModifiedIds = new HashSet<>();
    myModelReg = model.addListener(new ModelAdapter() {
      @Override
      protected void onNodeFeatureChanged(NodeEvent e) {
        if (e instanceof NodeChildEvent) {
          for (Node child : ((NodeChildEvent) e).getAffectedChildren()) {
            testModified(child);
          }
        }
        Node node = e.getNode();
        while (node != null) {
          if (testModified(node)) break;
          node = node.getParent();
        }
      }
    });
  }

  /**
   * Only nodes with an id that are in the list at the moment of the change count. Returns true so
   * the parent walk can stop.
   */
  private boolean testModified(Node node) {
    if (node.getConceptId().hasId() && myCurrentIds.contains(node.getId())) {
      myModifiedIds.add(node.getId());
      return true;
    }
    return false;
  }

  @Override
  public void dispose() {
    myListReg.remove();
    // Both listeners must be removed, or the collector keeps receiving events after use.
    myModelReg.dispose();
  }

  /**
   * Walks the current list while consuming the recorded one through a single iterator. For
   * example, recorded [A, B] and current [B, A] give REMOVED(0, A) when B is matched, then
   * ADDED(1, A) because A was already skipped. MODIFIED is only emitted for nodes that are in both
   * lists and are matched in order.
   */
  public List<Event> collect() {
    Iterator<Node> initialItr = myInitialList.iterator();
    int index;
    List<Event> events = new ArrayList<>();
    Set<NodeId> removedFromInitial = new HashSet<>();
    index = 0;
    for (Node node : myList) {
      NodeId id = node.getId();
      if (myInitialIds.contains(id)) {
        if (!removedFromInitial.contains(id)) {
          while (initialItr.hasNext()) {
            NodeId initialNodeId = initialItr.next().getId();
            if (initialNodeId.equals(id)) {
              break;
            }
            // Initial nodes skipped before reaching the current node are removed at the current
            // index. At that point of the replay, they sit right after the part that already
            // matches.
            events.add(new Event(EventType.REMOVED, index, initialNodeId));
            removedFromInitial.add(initialNodeId);
          }
          if (myModifiedIds.contains(id)) {
            events.add(new Event(EventType.MODIFIED, index, id));
          }
        } else {
          // An initial node that was already skipped shows up later in the list, so it is reported
          // as added at its new place.
          events.add(new Event(EventType.ADDED, index, id));
        }
      } else {
        events.add(new Event(EventType.ADDED, index, id));
      }
      index++;
    }
    while (initialItr.hasNext()) {
      // The rebuilt prefix has the size of the current list, so removing at that index drops the
      // remaining recorded nodes one by one.
      events.add(new Event(EventType.REMOVED, myList.size(), initialItr.next().getId()));
    }
    return events;
  }
  
  public boolean checkEvents() {
    List<Event> events = collect();
    // Indexes must never decrease; equal indexes are allowed, as with REMOVED(1, B) followed by
    // MODIFIED(1, C).
    if (!checkIncreasingIndexes(events)) return false;

    List<NodeId> list = new ArrayList<>(myInitialList.size());
    for (Node node : myInitialList) {
      list.add(node.getId());
    }
    for (Event event : events) {
      if (event.myEventType == EventType.ADDED) {
        list.add(event.myIndex, event.myId);
      }
      if (event.myEventType == EventType.REMOVED) {
        // A removal or modification must name the id actually found at its index in the partly
        // rebuilt list.
        if (!checkId(list, event)) {
          return false;
        }
        list.remove(event.myIndex);
      }
      if (event.myEventType == EventType.MODIFIED) {
        if (!checkId(list, event)) {
          return false;
        }
      }
    }
    // After the replay, the rebuilt ids must equal the current list both in size and in order.
    if (list.size() != myList.size()) {
      return false;
    }
    int index = 0;
    for (Node node : myList) {
      if (!node.getId().equals(list.get(index++))) {
        return false;
      }
    }
    return true;

  }

  private boolean checkId(List<NodeId> list, Event event) {
    return event.myId.equals(list.get(event.myIndex));
  }

  private boolean checkIncreasingIndexes(List<Event> events) {
    int index = -1;
    for (Event event : events) {
      if (index > event.myIndex) {
        return false;
      }
      index = event.myIndex;
    }
    return true;
  }

  private void addId(Set<NodeId> ids, Node node) {
    // Ids are required because all tracking and comparison is done by NodeId; a node without one
    // makes the list listener throw as well.
    if (!node.getConceptId().hasId()) {
      throw new IllegalStateException("nodes without id aren't supported, got " + node);
    }
    ids.add(node.getId());
  }
}
