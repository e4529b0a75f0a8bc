package jetbrains.datalore.platform.services.computation.model.engine;

import jetbrains.datalore.base.json.persister.JsonPersisterBase;
import jetbrains.datalore.base.json.persister.JsonPersisters;
import jetbrains.ocelot.base.json.JsonObject;
import jetbrains.ocelot.base.json.JsonValue;

public class AgentInfoPersister extends JsonPersisterBase<AgentInfo> {
  public static final AgentInfoPersister INSTANCE = new AgentInfoPersister();

  /**
   * The JSON keys are the stored format; renaming one makes older stored data read back as the
   * default.
   */
  private final FieldSpec<Double> myCpuFieldSpec = new FieldSpec<>("myCpu", JsonPersisters.DOUBLE);
  private final FieldSpec<Long> myFreeMemFieldSpec = new FieldSpec<>("myFreeMem", JsonPersisters.LONG);
  private final FieldSpec<String> myMessagesInFieldSpec = new FieldSpec<>("myMessagesIn", JsonPersisters.STRING);
  private final FieldSpec<String> myMessagesOutFieldSpec = new FieldSpec<>("myMessagesOut", JsonPersisters.STRING);
  private final FieldSpec<String> myAgentIdFieldSpec = new FieldSpec<>("myAgentId", JsonPersisters.STRING);
  private final FieldSpec<String> myAgentTypeFieldSpec = new FieldSpec<>("myAgentType", JsonPersisters.STRING);

  @Override
  public JsonValue toJson(AgentInfo value) {
    JsonObject map = new JsonObject();
    if (value == null) {
      return map;
    }
    // GPU infos are not written, so they never survive a round trip and come back as an empty
    // list.
    writeField(value.getCPU(), map, myCpuFieldSpec);
    writeField(value.getFreeMem(), map, myFreeMemFieldSpec);
    writeField(value.getMessagesIn(), map, myMessagesInFieldSpec);
    writeField(value.getMessagesOut(), map, myMessagesOutFieldSpec);
    writeField(value.getAgentId(), map, myAgentIdFieldSpec);
    writeField(value.getAgentType(), map, myAgentTypeFieldSpec);
    return map;
  }

  @Override
  public AgentInfo fromJson(JsonValue value) {
    // Missing keys fall back to zero or empty, matching the field defaults; a non-object value
    // fails on this cast.
    JsonObject map = (JsonObject) value;
    AgentInfo result = new AgentInfo();
    result.setCPU(readField(map, myCpuFieldSpec, 0d))
    .setFreeMem(readField(map, myFreeMemFieldSpec, 0L))
    .setMessagesIn(readField(map, myMessagesInFieldSpec, ""))
    .setMessagesOut(readField(map, myMessagesOutFieldSpec, ""))
    .setAgentId(readField(map, myAgentIdFieldSpec, ""))
    .setAgentType(readField(map, myAgentTypeFieldSpec, ""));
    return result;
  }
}
