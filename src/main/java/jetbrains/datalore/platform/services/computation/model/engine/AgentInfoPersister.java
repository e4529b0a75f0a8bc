/*
 * Converts AgentInfo to and from a JSON object with one key per field, using field specs with
 * writeField and readField from JsonPersisterBase. GPU entries go through the nested
 * GpuInfoPersister wrapped in a list persister. INSTANCE is a shared ready-made instance. Reading
 * supplies a default for each key, so an object missing keys yields zeros and empty strings and
 * lists, the same values AgentInfo starts with.
 */
package jetbrains.datalore.platform.services.computation.model.engine;

import java.util.ArrayList;
import java.util.List;

import jetbrains.datalore.base.json.persister.CollectionPersisters;
import jetbrains.datalore.base.json.persister.JsonPersisterBase;
import jetbrains.datalore.base.json.persister.JsonPersisters;
import jetbrains.ocelot.base.json.JsonObject;
import jetbrains.ocelot.base.json.JsonValue;

public class AgentInfoPersister extends JsonPersisterBase<AgentInfo> {
  public static final AgentInfoPersister INSTANCE = new AgentInfoPersister();

  /**
   * The key is "myCpu" though the getter is getCPU; write and read use the same spec so they
   * agree, but renaming a key stops JSON written under the old name from being read back.
   */
  private final FieldSpec<Double> myCpuFieldSpec = new FieldSpec<>("myCpu", JsonPersisters.DOUBLE);
  private final FieldSpec<Long> myFreeMemFieldSpec = new FieldSpec<>("myFreeMem", JsonPersisters.LONG);
  private final FieldSpec<String> myMessagesInFieldSpec = new FieldSpec<>("myMessagesIn", JsonPersisters.STRING);
  private final FieldSpec<String> myMessagesOutFieldSpec = new FieldSpec<>("myMessagesOut", JsonPersisters.STRING);
  private final FieldSpec<String> myAgentIdFieldSpec = new FieldSpec<>("myAgentId", JsonPersisters.STRING);
  private final FieldSpec<String> myAgentTypeFieldSpec = new FieldSpec<>("myAgentType", JsonPersisters.STRING);
  private final FieldSpec<List<GpuInfo>> myGpuInfosFieldSpec =
      new FieldSpec<>("myGpuInfos", CollectionPersisters.listJsonPersister(new GpuInfoPersister()));

  @Override
  public JsonValue toJson(AgentInfo value) {
    JsonObject map = new JsonObject();
    // A null AgentInfo becomes an empty object, which fromJson reads back as an AgentInfo holding
    // all defaults rather than as null.
    if (value == null) {
      return map;
    }
    writeField(value.getCPU(), map, myCpuFieldSpec);
    writeField(value.getFreeMem(), map, myFreeMemFieldSpec);
    writeField(value.getMessagesIn(), map, myMessagesInFieldSpec);
    writeField(value.getMessagesOut(), map, myMessagesOutFieldSpec);
    writeField(value.getAgentId(), map, myAgentIdFieldSpec);
    writeField(value.getAgentType(), map, myAgentTypeFieldSpec);
    writeField(value.getGpuInfos(), map, myGpuInfosFieldSpec);
    return map;
  }

  @Override
  public AgentInfo fromJson(JsonValue value) {
    // The cast means any JSON value that is not an object throws ClassCastException.
    JsonObject map = (JsonObject) value;
    AgentInfo result = new AgentInfo();
    // Chaining works because each AgentInfo setter returns the same instance; if the stored CPU
    // reads as NaN, setCPU ignores it and CPU stays 0.
    result.setCPU(readField(map, myCpuFieldSpec, 0d))
    .setFreeMem(readField(map, myFreeMemFieldSpec, 0L))
    .setMessagesIn(readField(map, myMessagesInFieldSpec, ""))
    .setMessagesOut(readField(map, myMessagesOutFieldSpec, ""))
    .setAgentId(readField(map, myAgentIdFieldSpec, ""))
    .setAgentType(readField(map, myAgentTypeFieldSpec, ""))
    .setGpuInfos(readField(map, myGpuInfosFieldSpec, new ArrayList<>()));
    return result;
  }

  /**
   * Per-GPU persister: GpuInfo keeps utilization as an Integer but JSON stores it as a long,
   * widened with longValue on write and narrowed with intValue on read, so 85 round-trips as 85.
   */
  private static class GpuInfoPersister extends JsonPersisterBase<GpuInfo> {
    private final FieldSpec<Long> myUtilizationGpuFieldSpec = new FieldSpec<>("myUtilizationGpu", JsonPersisters.LONG);
    private final FieldSpec<Long> myMemoryTotalFieldSpec = new FieldSpec<>("myMemoryTotal", JsonPersisters.LONG);
    private final FieldSpec<Long> myMemoryFreeFieldSpec = new FieldSpec<>("myMemoryFree", JsonPersisters.LONG);
    private final FieldSpec<Long> myMemoryUsedFieldSpec = new FieldSpec<>("myMemoryUsed", JsonPersisters.LONG);

    @Override
    public JsonValue toJson(GpuInfo value) {
      JsonObject map = new JsonObject();
      writeField(value.getUtilizationGpu().longValue(), map, myUtilizationGpuFieldSpec);
      writeField(value.getMemoryTotal(), map, myMemoryTotalFieldSpec);
      writeField(value.getMemoryFree(), map, myMemoryFreeFieldSpec);
      writeField(value.getMemoryUsed(), map, myMemoryUsedFieldSpec);
      return map;
    }

    @Override
    public GpuInfo fromJson(JsonValue value) {
      JsonObject map = (JsonObject) value;
      // Missing keys default to 0; a stored utilization beyond int range wraps when narrowed by
      // intValue, e.g. 4294967297 becomes 1.
      return new GpuInfo()
          .setUtilizationGpu(readField(map, myUtilizationGpuFieldSpec, 0L).intValue())
          .setMemoryTotal(readField(map, myMemoryTotalFieldSpec, 0L))
          .setMemoryFree(readField(map, myMemoryFreeFieldSpec, 0L))
          .setMemoryUsed(readField(map, myMemoryUsedFieldSpec, 0L));
    }
  }
}
