/*
 * Per-file handle on shared computation info: init records the user, update records the
 * computation id and instance type, setActiveUsers sets the user count, and a listener can follow
 * the agent creation data string.
 */
package jetbrains.datalore.platform.services.computation.model.info;

import java.util.function.Consumer;

import jetbrains.datalore.platform.services.computation.ComputationId;
import jetbrains.datalore.platform.services.instanceType.InstanceTypeId;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityId;
import jetbrains.ocelot.base.registration.Registration;

public interface ComputationInfoModel {
  void init(String userId);

  void update(ComputationId computationId, InstanceTypeId instanceTypeId);

  void setActiveUsers(int activeUsers);

  Registration addAgentCreationDataListener(Consumer<String> listener);
  
  VfsEntityId getFileId();
}
