/*
 * Keeps a root entity's state at one known version together with loaded operation records, and
 * rebuilds the entity at any other loaded version. Records form a graph whose vertices are
 * versions and whose edges run each record forward and, inverted, backward. A breadth-first search
 * finds the shortest chain, whose operations are filtered and merged into one operation and
 * applied to a copy. A sorted version set tracks what is loaded and which range to request when a
 * version is missing. ensureHasPath fetches that range through a caller-given loader and attaches
 * it when it joins the known versions.
 */
package jetbrains.ocelot.ot.model.protocol.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;

import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.async.Asyncs;
import jetbrains.ocelot.base.collect.ListMap;
import jetbrains.ocelot.base.function.Function;
import jetbrains.ocelot.base.values.Interval;
import jetbrains.ocelot.ot.model.entity.Entities;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.ot.EntityDiffBuilder;
import jetbrains.ocelot.ot.model.entity.ot.OperationConverter;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.filter.OperationFilter;
import jetbrains.ocelot.ot.model.ot.merger.AccumulatorBasedMerger;
import jetbrains.ocelot.ot.model.protocol.RootOperationsUtil;
import jetbrains.ocelot.ot.model.protocol.server.history.OtOperationRecord;

public class EntityHistory {
  public static final String SYSTEM_USER_ID = "System";
  static final String TOO_BIG_VERSION_ERROR = "Requested version is greater than max available version";
  /**
   * Shared, already-completed result returned whenever no loading is needed.
   */
  private static final Async<Void> SUCCESS_ASYNC = Asyncs.voidAsync();
  private final EntityId myRootId;
  private final Entity myFinalState;
  private final OperationFilter myFilter;
  private final int myFinalStateVersion;
  private final LoadedVersions myLoadedVersions;
  private final OperationsGraph myOperations;

  static String noPathMessage(int from, int to) {
    return "No history path from " + from + " to " + to;
  }

  public EntityHistory(final EntityId rootId, final Entity finalState, int finalStateVersion, final List<OtOperationRecord> history) {
    this(rootId, finalState, finalStateVersion, history, OperationFilter.INCLUDE_ALL);
  }

  /**
   * finalState may be null, meaning the root is absent at that version. When present, its id must
   * equal rootId.
   */
  public EntityHistory(final EntityId rootId, final Entity finalState, int finalStateVersion, final List<OtOperationRecord> history, final OperationFilter filter) {
    if (rootId == null) {
      throw new IllegalArgumentException("Null root id");
    }
    if (finalState != null && !rootId.equals(finalState.getId())) {
      throw new IllegalArgumentException("Invalid root data");
    }
    if (filter == null) {
      throw new IllegalArgumentException("Null operation filter");
    }
    // Continuous means each record's base version equals the previous record's result version. For
    // example, 3→4, 4→5 passes, but 3→4, 5→6 fails.
    if (!isContinuous(history)) {
      throw new IllegalArgumentException("History is not continuous");
    }

    myRootId = rootId;
    // The stored state is copied on entry and copied again by getEntityState, so callers never
    // share or mutate it.
    myFinalState = copy(finalState);
    myFilter = filter;
    myFinalStateVersion = finalStateVersion;
    // Both helpers reject a non-empty history that never touches finalStateVersion. An empty
    // history leaves finalStateVersion as the only known version.
    myLoadedVersions = new LoadedVersions(finalStateVersion, history);
    myOperations = new OperationsGraph(finalStateVersion, history);
  }

  /**
   * Rolls back or forward from the version of the stored final state.
   */
  public Entity getEntityState(int version) {
    // Example: with final version 10, asking for 7 follows the inverted records 10→9→8→7, merges
    // them, and applies the result to a copy of the final state.
    final Operation<EntityContext> operation = getChangeOperation(myFinalStateVersion, version);
    return apply(copy(myFinalState), operation);
  }

  private Entity copy(Entity entity) {
    return entity == null ? null : Entities.copyPreservingIds(entity);
  }

  /**
   * Fails asynchronously if either version is above the loaded maximum and succeeds at once if
   * both are loaded. Otherwise it asks the loader for the missing range. If from itself is not
   * loaded, getMissingHistoryRange throws synchronously instead.
   */
  public Async<Void> ensureHasPath(int from, int to, Function<Interval, Async<List<OtOperationRecord>>> loader) {
    if (myLoadedVersions.areVersionsAboveMax(from, to)) {
      return Asyncs.failure(new RuntimeException(TOO_BIG_VERSION_ERROR));
    }
    if (hasPath(from, to)) {
      return SUCCESS_ASYNC;
    }
    Interval range = getMissingHistoryRange(from, to);
    return loader.apply(range).map(records -> {
      // An empty batch passes canUpdate but adds no versions, so the second hasPath check still
      // fails and this mapping throws.
      if (canUpdate(records)) {
        update(records);
        if (hasPath(from, to)) {
          return null;
        }
      }
      // we didn't succeed to load correct chunk or loaded version didn't help
      throw new IllegalStateException(noPathMessage(from, to));
    });
  }

  boolean canUpdate(List<OtOperationRecord> history) {
    // && binds tighter than ||. A non-empty batch must be continuous, and its last result version
    // or first base version must already be a graph vertex.
    return history.isEmpty() || isContinuous(history) && myOperations.canAttachContinuously(history);
  }

  private boolean isContinuous(List<OtOperationRecord> history) {
    if (history.isEmpty()) {
      return true;
    }
    Iterator<OtOperationRecord> it = history.iterator();
    // The chain check starts from the first record's result version; the first record's base
    // version is not compared with anything.
    int version = it.next().getResultVersion();
    while (it.hasNext()) {
      OtOperationRecord record = it.next();
      if (record.getBaseVersion() != version) {
        return false;
      }
      version = record.getResultVersion();
    }
    return true;
  }

  void update(List<OtOperationRecord> history) {
    if (!history.isEmpty()) {
      myOperations.insert(history);
      myLoadedVersions.insert(history);
    }
  }

  public int getLastVersion() {
    return myLoadedVersions.getMaxVersion();
  }

  public int getFirstLoadedVersion() {
    return myLoadedVersions.getMinVersion();
  }

  public Operation<Entity> getOperationToRestoreVersion(final Entity entity, int version) {
    verifyId(entity);
    // The diff leads from the given entity to the state reconstructed at that version.
    EntityDiffBuilder diffBuilder = new EntityDiffBuilder(entity, getEntityState(version));
    return diffBuilder.buildEntityDiff();
  }

  private void verifyId(final Entity entity) {
    if (!myRootId.equals(entity.getId())) {
      throw new IllegalArgumentException("Entity ids mismatch: expected " + myRootId + ", actual " + entity.getId());
    }
  }

  private void verifyHasPath(int from, int to) {
    if (!hasPath(from, to)) {
      throw new IllegalArgumentException(noPathMessage(from, to));
    }
  }

  /**
   * This only checks that both versions are loaded. Graph connectivity relies on each added batch
   * attaching to the known versions, as canUpdate checks.
   */
  private boolean hasPath(int from, int to) {
    return myLoadedVersions.hasPath(from, to);
  }

  Interval getMissingHistoryRange(int from, int to) {
    return myLoadedVersions.getMissingInterval(from, to);
  }

  /**
   * A passed entity must be detached and carry the root id. A null entity means the root is absent
   * at currentVersion, so the operation must then create it. The passed entity may be changed in
   * place.
   */
  public Entity toVersion(Entity entity, int currentVersion, int targetVersion) {
    if (entity != null) {
      if (entity.getEntityContext() != null) {
        throw new IllegalArgumentException("Cannot update attached entity");
      }
      verifyId(entity);
    }
    return apply(entity, getChangeOperation(currentVersion, targetVersion));
  }

  private List<Operation<EntityContext>> getChangeOperations(int from, int to) {
    List<Edge> path = findPath(from, to);
    List<Operation<EntityContext>> result = new ArrayList<>();
    for (Edge edge : path) {
      Operation<EntityContext> op = edge.myRecord.getOperation();
      // Backward edges use the inverted operation, and each step is filtered before the whole
      // chain is merged.
      if (edge.myInverse) {
        op = op.invert();
      }
      result.add(myFilter.filter(op));
    }
    return result;
  }

  public Operation<EntityContext> getChangeOperation(int currentVersion, int targetVersion) {
    verifyHasPath(currentVersion, targetVersion);
    List<Operation<EntityContext>> operations = getChangeOperations(currentVersion, targetVersion);
    return new AccumulatorBasedMerger().merge(operations);
  }

  private Entity apply(Entity entity, Operation<EntityContext> contextOp) {
    // When no entity-level conversion is returned, the whole context operation is run against a
    // temporary model instead.
    List<Operation<Entity>> entityOps = OperationConverter.toEntityOperations(myRootId, contextOp);
    if (entityOps == null) {
      return applyContextOperation(contextOp, entity);
    }
    for (Operation<Entity> entityOp : entityOps) {
      entityOp.execute(entity);
    }
    return entity;
  }

  private Entity applyContextOperation(Operation<EntityContext> op, Entity entity) {
    EntityContext tempModel = new EntityContext();
    if (entity != null) {
      tempModel.getRootEntities().add(entity);
    } else if (!RootOperationsUtil.checkValidBuildOperation(myRootId, op)) {
      throw new IllegalStateException("Operation doesn't create root " + myRootId);
    }
    op.execute(tempModel);
    // This can be null when the operation deletes the root.
    Entity result = tempModel.getRoot(myRootId);
    if (result != null) {
      // detach the resulting root from the temporary model
      tempModel.getRootEntities().remove(result);
    }
    return result;
  }

  private List<Edge> findPath(int from, int to) {
    return myOperations.findPath(from, to);
  }

  public String toPrettyString() {
    return "History: from " + getFirstLoadedVersion() + " to " + getLastVersion() + "\n" + myOperations.toPrettyString();
  }

  int getSize() {
    return myOperations.size();
  }

  int getChangeOpsSize(int from, int to) {
    return findPath(from, to).size();
  }

  private static class OperationsGraph {
    /**
     * Adjacency map from a version to its outgoing edges. Each record adds one forward and one
     * backward edge.
     */
    private final Map<Integer, Collection<Edge>> myGraph = new HashMap<>();

    OperationsGraph(int finalVersion, List<OtOperationRecord> history) {
      insert(history);
      if (history.isEmpty()) {
        // With no records, the final version is kept as a lone vertex, so a zero-length path to
        // itself exists.
        myGraph.put(finalVersion, new ArrayList<>());
      } else if (!myGraph.containsKey(finalVersion)) {
        throw new IllegalArgumentException("Final version is unreachable");
      }
    }

    void insert(List<OtOperationRecord> history) {
      for (OtOperationRecord record : history) {
        add(new Edge(record, false));
        add(new Edge(record, true));
      }
    }

    private void add(Edge edge) {
      int vertex = edge.getStart();
      Collection<Edge> edges = myGraph.get(vertex);
      if (edges == null) {
        edges = new ArrayList<>();
        myGraph.put(vertex, edges);
      }
      edges.add(edge);
    }

    boolean canAttachContinuously(List<OtOperationRecord> history) {
      // Example: with vertices 5..10, a batch 2→3, 3→5 ends at 5 and attaches, while a batch 12→13
      // does not.
      return myGraph.containsKey(history.get(history.size() - 1).getResultVersion()) || myGraph.containsKey(history.get(0).getBaseVersion());
    }

    List<Edge> findPath(int from, int to) {
      // go in width for the path should be the shortest
      final Set<Integer> visited = new HashSet<>();
      Queue<Integer> queue = new ArrayDeque<>(myGraph.size());
      queue.add(from);
      visited.add(from);
      ListMap<Integer, Edge> prev = new ListMap<>();
      while (!queue.isEmpty()) {
        Integer vertex = queue.remove();
        // The Integer is unboxed here, so the comparison is by value. When from equals to, the
        // loop stops at once and the path is empty.
        if (vertex == to) {  // visit only this vertex as we already know the path there
          break;
        }
        Collection<Edge> edges = myGraph.get(vertex);
        if (edges == null) {
          // Every reached vertex has outgoing edges, because each record adds both directions. So
          // this triggers only when from is not a known version.
          throw new IllegalStateException(noPathMessage(from, to));
        }
        for (Edge edge : edges) {
          int nextVertex = edge.getEnd();
          if (!visited.contains(nextVertex)) {
            queue.add(nextVertex);
            visited.add(nextVertex);
            prev.put(nextVertex, edge);
          }
        }
      }
      List<Edge> path = new ArrayList<>();
      int currentV = to;
      // Walks back through the recorded incoming edges from to until it reaches from, then
      // reverses the list into forward order.
      while (currentV != from) {
        Edge edge = prev.get(currentV);
        path.add(edge);
        currentV = edge.getStart();
      }
      Collections.reverse(path);
      return path;
    }

    String toPrettyString() {
      StringBuilder sb = new StringBuilder();
      for (Map.Entry<Integer, Collection<Edge>> entry : myGraph.entrySet()) {
        sb.append(entry.getKey()).append(" : ");
        for (Edge edge : entry.getValue()) {
          sb.append(edge).append("; ");
        }
        sb.append("\n");
      }
      return sb.toString();
    }

    int size() {
      return myGraph.size();
    }
  }

  private static class Edge {
    private final OtOperationRecord myRecord;
    private final boolean myInverse;

    Edge(OtOperationRecord record, boolean inverse) {
      myRecord = record;
      myInverse = inverse;
    }

    /**
     * An inverse edge runs from a record's result version back to its base version.
     */
    int getStart() {
      return myInverse ? myRecord.getResultVersion() : myRecord.getBaseVersion();
    }

    int getEnd() {
      return myInverse ? myRecord.getBaseVersion() : myRecord.getResultVersion();
    }

    @Override
    public String toString() {
      return getStart() + "->" + getEnd();
    }
  }

  private static class LoadedVersions {
    /**
     * Sorted, so floor and ceiling can find the nearest loaded versions around a gap.
     */
    private final TreeSet<Integer> myVersions = new TreeSet<>();

    LoadedVersions(int finalVersion, List<OtOperationRecord> history) {
      insert(history);
      if (history.isEmpty()) {
        myVersions.add(finalVersion);
      } else if (!myVersions.contains(finalVersion)) {
        throw new IllegalArgumentException("Final version is unreachable");
      }
    }

    void insert(List<OtOperationRecord> history) {
      for (OtOperationRecord record : history) {
        myVersions.add(record.getBaseVersion());
        myVersions.add(record.getResultVersion());
      }
    }

    int getMinVersion() {
      return myVersions.first();
    }

    int getMaxVersion() {
      return myVersions.last();
    }

    boolean hasPath(int from, int to) {
      return myVersions.contains(from) && myVersions.contains(to);
    }

    Interval getMissingInterval(int from, int to) {
      verifyVersionsBelowMax(from, to);
      if (!myVersions.contains(from)) {
        throw new IllegalArgumentException("Starting version " + from + " is not loaded");
      }
      if (myVersions.contains(to)) {
        return null;
      }
      // if we didn't find any existing history operations then we have to query range from the last loaded version before `to`
      if (from < to) {
        // Example: loaded {1, 2, 3, 8, 9}, from 2, to 6: floor(6) is 3, so [3, 6] is requested,
        // which joins the graph at 3.
        Integer loadedBefore = myVersions.floor(to);
        if (loadedBefore == null) {
          throw new IllegalStateException("Version " + to + " doesn't belong to loaded interval");
        }
        return new Interval(loadedBefore, to);
      } else { // from > to
        // Example: loaded {5..10}, from 9, to 2: ceiling(2) is 5, so [2, 5] is requested, which
        // joins the graph at 5.
        Integer loadedAfter = myVersions.ceiling(to);
        if (loadedAfter == null) {
          throw new IllegalStateException("Version " + to + " doesn't belong to loaded interval");
        }
        return new Interval(to, loadedAfter);
      }
    }

    private void verifyVersionsBelowMax(int from, int to) {
      if (areVersionsAboveMax(from, to)) {
        throw new IllegalArgumentException(TOO_BIG_VERSION_ERROR);
      }
    }

    boolean areVersionsAboveMax(int from, int to) {
      // Only the upper bound is checked. Versions below the minimum are instead handled by
      // requesting a missing range.
      return from > getMaxVersion() || to > getMaxVersion();
    }
  }
}
