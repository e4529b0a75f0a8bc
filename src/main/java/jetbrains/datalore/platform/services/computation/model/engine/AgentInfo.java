/*
 * Serializable set of figures reported for one agent: a CPU value, free memory, incoming and
 * outgoing message counters kept as strings, an agent id and type, and a list of per-GPU readings.
 * Every setter returns this, so values can be chained, and AgentInfoPersister.fromJson builds
 * instances that way. Each field starts at zero or an empty string or list, so a field never set
 * reads as that default.
 */
package jetbrains.datalore.platform.services.computation.model.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AgentInfo implements Serializable {
  private Double myCPU = 0D;
  private Long myFreeMem = 0L;
  private String myMessagesIn = "";
  private String myMessagesOut = "";
  private String myAgentId = "";
  private String myAgentType = "";
  private List<GpuInfo> myGpuInfos = new ArrayList<>();

  public AgentInfo setAgentId(String agentId) {
    myAgentId = agentId;
    return this;
  }

  public AgentInfo setAgentType(String agentType) {
    myAgentType = agentType;
    return this;
  }

  public AgentInfo setCPU(Double cpu) {
    // NaN is ignored and the earlier value stays, e.g. setCPU(0.5) then setCPU(NaN) leaves 0.5; a
    // null argument throws on the isNaN call.
    if (!cpu.isNaN()) {
      myCPU = cpu;
    }
    return this;
  }

  public AgentInfo setFreeMem(Long freeMem) {
    myFreeMem = freeMem;
    return this;
  }

  public AgentInfo setGpuInfos(List<GpuInfo> gpuInfos) {
    // Stores the given list itself rather than a copy, so later changes to it show through
    // getGpuInfos.
    myGpuInfos = gpuInfos;
    return this;
  }
  
  public AgentInfo setMessagesIn(String messagesIn) {
    myMessagesIn = messagesIn;
    return this;
  }

  public AgentInfo setMessagesOut(String messagesOut) {
    myMessagesOut = messagesOut;
    return this;
  }

  public String getAgentId() {
    return myAgentId;
  }

  public String getAgentType() {
    return myAgentType;
  }

  public Double getCPU() {
    return myCPU;
  }

  public Long getFreeMem() {
    return myFreeMem;
  }

  public List<GpuInfo> getGpuInfos() {
    return myGpuInfos;
  }

  public String getMessagesIn() {
    return myMessagesIn;
  }

  public String getMessagesOut() {
    return myMessagesOut;
  }

  @Override
  public String toString() {
    // Prints only CPU, free memory (labelled Mb) and the two message counters; id, type and GPU
    // data are left out.
    return "CPU: " + myCPU + ", FreeMem: " + myFreeMem + "Mb, messages (in/out): " + myMessagesIn + "/" + myMessagesOut;
  }
}
