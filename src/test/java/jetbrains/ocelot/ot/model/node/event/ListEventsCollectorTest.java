/*
 * Checks that a collector watching a node list reports the net changes made after it was created:
 * removals, modifications and additions, each with the index it applies at, in an order that can
 * be replayed step by step.
 */
package jetbrains.ocelot.ot.model.node.event;

import java.util.Arrays;
import java.util.List;

import jetbrains.ocelot.ot.model.RoleId;
import jetbrains.ocelot.ot.model.node.Model;
import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeChildId;
import jetbrains.ocelot.ot.model.node.NodeConceptId;
import jetbrains.ocelot.ot.model.node.NodeId;
import jetbrains.ocelot.ot.model.node.NodePropertyId;
import jetbrains.ocelot.ot.model.node.event.ListEventsCollector.Event;
import jetbrains.ocelot.ot.model.node.event.ListEventsCollector.EventType;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ListEventsCollectorTest {
  @Test
  public void collectAddsMovesAndRemoves() {
    NodeConceptId concept = new NodeConceptId("c", true);
    Model model = new Model(new Node(concept, new NodeId("root")));
    List<Node> list = model.getRootNode().get(new NodeChildId("r", RoleId.MULTI));
    Node[] nodes = new Node[4];
    for (int i = 0; i < nodes.length; i++) {
      nodes[i] = new Node(concept, new NodeId("n" + i));
    }
    list.addAll(Arrays.asList(nodes[0], nodes[1], nodes[2]));
    // n0, n1 and n2 are already in the list here, so they form the baseline the events are
    // measured against.
    ListEventsCollector collector = new ListEventsCollector(model, model.getRootNode().get(new NodeChildId("r", RoleId.MULTI)));

    // The list goes [n0,n1,n2,n3], then [n1,n2,n3,n0] once n0 is moved to the end, then [n2,n3,n0]
    // once n1 is removed, and finally n2 is modified.
    list.add(nodes[3]);
    list.add(list.remove(0));
    list.remove(nodes[1]);
    nodes[2].setValue(new NodePropertyId("p"), "v");

    // The events replay in order from the baseline: n0 removed at 0 leaves [n1,n2], and n1 removed
    // at 0 leaves [n2]. n2 modified at 0 comes next, then n3 added at 1 gives [n2,n3], and n0
    // added at 2 gives [n2,n3,n0]. The move of n0 thus appears as a removal plus an addition.
    assertEquals(Arrays.asList(new Event(EventType.REMOVED, 0, new NodeId("n0")), new Event(EventType.REMOVED, 0, new NodeId("n1")),
        new Event(EventType.MODIFIED, 0, new NodeId("n2")), new Event(EventType.ADDED, 1, new NodeId("n3")),
        new Event(EventType.ADDED, 2, new NodeId("n0"))), collector.collect());
    assertTrue(collector.checkEvents());
    collector.dispose();
  }
}
