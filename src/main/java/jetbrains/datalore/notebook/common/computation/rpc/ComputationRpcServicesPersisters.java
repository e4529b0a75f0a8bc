/*
 * Registers the persisters that the computation RPC services need for their argument and reply
 * types in an RPC persistent context: entity and node ids, repository keys, table data, completion
 * replies and variable info. Table data and completion replies use local string persisters built
 * on JSON arrays that are read and written by position. Variable info reuses JSON persisters
 * wrapped as string persisters. register hands back the same context for chaining.
 */
package jetbrains.datalore.notebook.common.computation.rpc;

import java.util.ArrayList;
import java.util.List;

import jetbrains.datalore.base.json.persister.CollectionPersisters;
import jetbrains.datalore.base.json.persister.JsonPersister;
import jetbrains.datalore.base.json.persister.JsonPersisters;
import jetbrains.datalore.platform.services.computation.model.completion.CompleteReply;
import jetbrains.datalore.platform.services.computation.model.table.TableData;
import jetbrains.datalore.platform.services.computation.model.variableView.DetailedVariableInfo;
import jetbrains.datalore.platform.services.computation.model.variableView.DetailedVariableInfoPersister;
import jetbrains.datalore.platform.services.computation.model.variableView.VariableInfo;
import jetbrains.datalore.platform.services.computation.model.variableView.VariableInfoPersister;
import jetbrains.datalore.platform.services.coreModel.RepoKey;
import jetbrains.datalore.platform.services.coreModel.persister.RepoKeyPersister;
import jetbrains.ocelot.base.json.Json;
import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.base.json.JsonValue;
import jetbrains.ocelot.base.persister.Persister;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.node.NodeId;
import jetbrains.ocelot.ot.model.ot.persistence.id.IdPersisters;
import jetbrains.ocelot.ot.rpc.persistence.RpcPersistentContext;

public final class ComputationRpcServicesPersisters {
  public static RpcPersistentContext register(RpcPersistentContext context) {
    context.register(EntityId.class, IdPersisters.entityIdPersister());
    context.register(NodeId.class, IdPersisters.nodeIdPersister());
    context.register(RepoKey.class, RepoKeyPersister.INSTANCE);
    context.register(TableData.class, new TableDataPersister());
    context.register(CompleteReply.class, new CompleteReplyPersister());
    // JsonPersisters.toPersister adapts the JSON-value persisters to the string-based Persister
    // the context expects.
    context.register(VariableInfo.class, JsonPersisters.toPersister(VariableInfoPersister.INSTANCE));
    context.register(DetailedVariableInfo.class, JsonPersisters.toPersister(DetailedVariableInfoPersister.INSTANCE));
    return context;
  }

  private ComputationRpcServicesPersisters() {}

  /**
   * Encodes a TableData as a three-element JSON array [columnNames, rowNames, data], each element
   * a list of string lists. deserialize reads the same positions, so the order of the three adds
   * and the three reads must stay in step.
   */
  private static class TableDataPersister implements Persister<TableData> {
    @Override
    public TableData deserialize(String value) {
      // The cast assumes the text parses to a JSON array; any other value throws
      // ClassCastException.
      JsonArray rawData = (JsonArray) Json.parse(value);

      // For example, [[["a","b"]],[["0"],["1"]],[["1","2"],["3","4"]]] yields column names
      // [[a,b]], row names [[0],[1]] and a 2x2 data grid.
      List<List<String>> columnNames = parseList(rawData.getArray(0));
      List<List<String>> rowNames = parseList(rawData.getArray(1));
      List<List<String>> data = parseList(rawData.getArray(2));

      return new TableData(columnNames, rowNames, data);
    }

    @Override
    public String serialize(TableData value) {
      JsonArray result = new JsonArray();

      result.add(serializeList(value.getColumnNames()));
      result.add(serializeList(value.getRowNames()));
      result.add(serializeList(value.getData()));

      return result.toString();
    }

    /**
     * Turns a JSON array of arrays into nested string lists, keeping order. Each element must
     * itself be an array, and an empty outer array gives an empty list.
     */
    private List<List<String>> parseList(JsonArray array) {
      List<List<String>> result = new ArrayList<>();
      for (JsonValue jsonValue : array) {
        JsonArray innerJsonArray = (JsonArray) jsonValue;
        List<String> innerResultList = new ArrayList<>();
        for (int i = 0; i < innerJsonArray.size(); i++) {
          innerResultList.add(innerJsonArray.getString(i));
        }
        result.add(innerResultList);
      }
      return result;
    }

    /**
     * Inverse of parseList: builds one JSON array per inner list.
     */
    private JsonValue serializeList(List<List<String>> list) {
      JsonArray result = new JsonArray();
      for (List<String> innerList : list) {
        JsonArray innerArray = new JsonArray();
        for (String s : innerList) {
          innerArray.add(s);
        }
        result.add(innerArray);
      }
      return result;
    }
  }

  /**
   * Encodes a CompleteReply as [matches, cursorStart, cursorEnd], with matches as a JSON list
   * produced by MATCHES_PERSISTER.
   */
  private static class CompleteReplyPersister implements Persister<CompleteReply> {
    /**
     * Shared list persister that applies MatchPersister to every completion match.
     */
    static final JsonPersister<List<CompleteReply.Match>> MATCHES_PERSISTER = CollectionPersisters.listJsonPersister(new MatchPersister());

    @Override
    public CompleteReply deserialize(String value) {
      JsonArray array = (JsonArray) Json.parse(value);

      List<CompleteReply.Match> matches = MATCHES_PERSISTER.fromJson(array.get(0));
      int cursorStart = array.getInt(1);
      int cursorEnd = array.getInt(2);

      return new CompleteReply(matches, cursorStart, cursorEnd);
    }

    @Override
    public String serialize(CompleteReply value) {
      JsonArray result = new JsonArray();

      result.add(MATCHES_PERSISTER.toJson(value.getMatches()));
      result.add(value.getCursorStart());
      result.add(value.getCursorEnd());

      return result.toString();
    }
  }

  /**
   * Encodes one match as [name, type]; the type goes through the nullable string helpers so a
   * missing type survives the round trip.
   */
  private final static class MatchPersister implements JsonPersister<CompleteReply.Match> {
    @Override
    public CompleteReply.Match fromJson(JsonValue value) {
      JsonArray array = (JsonArray) value;

      String name = array.getString(0);
      String type = JsonPersisters.nullableStringFromJson(array.get(1));

      return new CompleteReply.Match(name, type);
    }

    @Override
    public JsonValue toJson(CompleteReply.Match value) {
      JsonArray result = new JsonArray();

      result.add(value.getName());
      result.add(JsonPersisters.nullableStringToJson(value.getType()));

      return result;
    }
  }
}
