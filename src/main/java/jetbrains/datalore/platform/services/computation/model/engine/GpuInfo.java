/*
 * Mutable record of one GPU reading: utilization as an Integer and total, free and used memory as
 * Longs, all starting at 0. Setters return this for chaining, as GpuInfoPersister.fromJson uses,
 * and store values as given with no range check.
 */
package jetbrains.datalore.platform.services.computation.model.engine;

public class GpuInfo {
  private Integer myUtilizationGpu = 0;
  private Long myMemoryTotal = 0L;
  private Long myMemoryFree = 0L;
  private Long myMemoryUsed = 0L;

  public Integer getUtilizationGpu() {
    return myUtilizationGpu;
  }

  public Long getMemoryTotal() {
    return myMemoryTotal;
  }

  public Long getMemoryFree() {
    return myMemoryFree;
  }

  public Long getMemoryUsed() {
    return myMemoryUsed;
  }
  
  public GpuInfo setUtilizationGpu(Integer utilizationGpu) {
    myUtilizationGpu = utilizationGpu;
    return this;
  }

  public GpuInfo setMemoryTotal(Long memoryTotal) {
    myMemoryTotal = memoryTotal;
    return this;
  }

  public GpuInfo setMemoryFree(Long memoryFree) {
    myMemoryFree = memoryFree;
    return this;
  }

  public GpuInfo setMemoryUsed(Long memoryUsed) {
    myMemoryUsed = memoryUsed;
    return this;
  }

}
