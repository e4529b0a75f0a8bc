/*
 * Describes one root tracked by the client. It exposes its command snapshot and queue, loads and
 * unloads the root, reacts to applied operations and reverts unconfirmed changes. It supplies the
 * event handlers for loading, reconnecting and each command.
 */
package jetbrains.ocelot.ot.model.protocol.client;

import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.protocol.Command;
import jetbrains.ocelot.ot.model.protocol.client.root.ClientRootEventHandler;

interface ClientRoot extends ClientRootStateInfo {
  RootCommandsMemento getSnapshot();

  CommandQueue getCommandQueue();

  void revertUnconfirmedChanges(EntityContext model);

  void deactivate();

  AsyncWithRegistration<Entity> load(EntityId entityId);

  void unload();

  void unloadHandled();

  void onOperationPerformed(Operation<EntityContext> changes);

  ClientRootEventHandler getLoadHandler();

  ClientRootEventHandler getReconnectHandler();

  ClientRootEventHandler getCommandEventHandler(Command command);
}
