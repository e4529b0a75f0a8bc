/*
 * Part of the notebook server's stand-in: the server's own client of one of its OT servers, through
 * which it makes notebooks and writes outputs with the project's wrapper classes.
 */
package notebookserver;

import java.util.logging.Level;
import java.util.logging.Logger;

import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.edt.EventDispatchThread;
import jetbrains.ocelot.base.edt.server.ExecutorEdtManager;
import jetbrains.ocelot.base.function.Function;
import jetbrains.ocelot.base.function.Supplier;
import jetbrains.ocelot.base.function.Value;
import jetbrains.ocelot.ot.commons.protocol.ConnectionData;
import jetbrains.ocelot.ot.commons.protocol.ConnectionId;
import jetbrains.ocelot.ot.commons.protocol.Credentials;
import jetbrains.ocelot.ot.commons.protocol.io.Port;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.ot.command.EntityContextCommandProcessor;
import jetbrains.ocelot.ot.model.protocol.OtChannel;
import jetbrains.ocelot.ot.model.protocol.OtPortExecutingDelegate;
import jetbrains.ocelot.ot.model.protocol.OtServer;
import jetbrains.ocelot.ot.model.protocol.client.Client;
import jetbrains.ocelot.ot.model.protocol.server.OtServerPort;
import jetbrains.ocelot.ot.model.wrapper.EntityWrapper;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

/**
 * A wrapper context bound to a client of the OT server, joined to it in this process and run on a
 * thread of its own; its edits go to the server as anyone's do.
 */
class ModelSide {
  private static final Logger LOG = Logger.getLogger(ModelSide.class.getName());

  private final ExecutorEdtManager myEdtManager;
  private final EventDispatchThread myEdt;
  private final WrapperContext myContext;

  ModelSide(String name, OtServer server, WrapperContext context) {
    myEdtManager = new ExecutorEdtManager(name);
    myEdt = myEdtManager.getEdt();
    myContext = context;
    Client client = Client.createAndBind(false, context, myEdt);
    OtServerPort serverPort = server.openClientPort(new ConnectionData(new ConnectionId(name), new Credentials("notebook-server")));
    Port<OtChannel, OtChannel> port = OtPortExecutingDelegate.fromClient(client, myEdt);
    serverPort.setOutput(port.getInput(), t -> LOG.log(Level.SEVERE, name, t));
    port.setOutput(serverPort.getInput(), t -> LOG.log(Level.SEVERE, name, t));
  }

  EventDispatchThread edt() {
    return myEdt;
  }

  WrapperContext context() {
    return myContext;
  }

  /**
   * Runs the action on this side's thread.
   */
  <T> Async<T> call(Supplier<Async<T>> action) {
    return myEdt.flatScheduleAsync(action);
  }

  /**
   * The root with the id; one that the server does not have is made by create, in one command.
   */
  <W extends EntityWrapper<?>> Async<W> root(EntityId id, Function<EntityId, W> create) {
    return call(() -> myContext.<W>loadRoot(id).recover(notFound -> {
      Value<W> made = new Value<>();
      execute(() -> {
        made.set(create.apply(id));
        myContext.getEntityContext().getRootEntities().add(made.get().getEntity());
      });
      return made.get();
    }));
  }

  /**
   * Runs the edits as one command; call it on this side's thread.
   */
  void execute(Runnable edits) {
    myContext.get(EntityContextCommandProcessor.KEY).execute(edits);
  }

  void close() {
    myEdtManager.finish();
  }
}
