/*
 * Checks that an agent description keeps its id and its ordered list of GPU descriptions through a
 * JSON round trip on the shared persister instance. Each numeric GPU field comes back as the boxed
 * value it was set to.
 */
package jetbrains.datalore.platform.services.computation.model.engine;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AgentInfoPersisterTest {
  @Test
  public void agentInfoKeepsItsGpusOverJson() {
    // The second GpuInfo is left with no fields set, to show what an untouched entry reads back
    // as.
    AgentInfo info = new AgentInfo().setAgentId("a1").setCPU(0.5).setGpuInfos(Arrays.asList(
        new GpuInfo().setUtilizationGpu(40).setMemoryTotal(16000L).setMemoryFree(6000L).setMemoryUsed(10000L),
        new GpuInfo()));
    AgentInfo back = AgentInfoPersister.INSTANCE.deserialize(AgentInfoPersister.INSTANCE.serialize(info));
    assertEquals("a1", back.getAgentId());
    List<GpuInfo> gpus = back.getGpuInfos();
    assertEquals(2, gpus.size());
    assertEquals(Integer.valueOf(40), gpus.get(0).getUtilizationGpu());
    assertEquals(Long.valueOf(16000L), gpus.get(0).getMemoryTotal());
    assertEquals(Long.valueOf(6000L), gpus.get(0).getMemoryFree());
    assertEquals(Long.valueOf(10000L), gpus.get(0).getMemoryUsed());
    // An entry built with no values comes back with zero used memory rather than null.
    assertEquals(Long.valueOf(0L), gpus.get(1).getMemoryUsed());
  }
}
