package jetbrains.ocelot.ot.model.protocol.client;

import java.util.Collections;
import java.util.List;

import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.protocol.Command;

/**
 * A snapshot of one root of a client: the server version it stands on and its commands that the
 * server has not acknowledged, oldest first.
 */
public class RootCommandsMemento {
  private final EntityId myRootId;
  /**
   * The server version that the saved commands are based on.
   */
  private final int myVersion;
  private final List<Command> myCommands;

  RootCommandsMemento(EntityId rootId, int version, List<Command> commands) {
    myRootId = rootId;
    myVersion = version;
    // A read-only view: changes the caller makes to the given list still show through.
    myCommands = Collections.unmodifiableList(commands);
  }

  public EntityId getRootId() {
    return myRootId;
  }

  public int getVersion() {
    return myVersion;
  }

  public List<Command> getCommands() {
    return myCommands;
  }
}
