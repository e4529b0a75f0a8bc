/*
 * Part of the notebook server's stand-in: the computation service that the editor's file session
 * calls ("proxyrpc"), which is not part of this repository. Each call goes to the file its id names.
 */
package notebookserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.datalore.platform.services.computationTransport.protocol.ComputationService;
import jetbrains.datalore.platform.services.instanceType.InstanceTypeId;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityId;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.async.Asyncs;
import jetbrains.ocelot.base.observable.property.ReadableProperty;
import jetbrains.ocelot.base.observable.property.ValueProperty;

/**
 * Restarts and kills the file's Python kernel, keeps the time of its last heartbeat and sets its
 * instance type in the VFS.
 */
public class ComputationServer implements ComputationService {
  private final Computations myComputations;
  private final VfsServer myVfs;
  private final Map<VfsEntityId, Long> myHeartbeats = new ConcurrentHashMap<>();

  ComputationServer(Computations computations, VfsServer vfs) {
    myComputations = computations;
    myVfs = vfs;
  }

  /**
   * The time of the file's last heartbeat, null before the first.
   */
  public Long getLastHeartbeat(VfsEntityId fileId) {
    return myHeartbeats.get(fileId);
  }

  @Override
  public Async<Void> clientHeartbeat(VfsEntityId fileId) {
    myHeartbeats.put(fileId, System.currentTimeMillis());
    return Asyncs.voidAsync();
  }

  @Override
  public Async<Void> restartComputation(VfsEntityId fileId) {
    return myComputations.restartKernel(fileId);
  }

  @Override
  public Async<Void> setInstanceTypeId(VfsEntityId fileId, InstanceTypeId instanceTypeId) {
    myVfs.setInstanceTypeId(fileId, instanceTypeId);
    return Asyncs.voidAsync();
  }

  @Override
  public Async<Void> killComputation(VfsEntityId fileId) {
    myComputations.kill(fileId);
    return Asyncs.voidAsync();
  }

  @Override
  public ReadableProperty<Boolean> connected() {
    return new ValueProperty<>(true);
  }
}
