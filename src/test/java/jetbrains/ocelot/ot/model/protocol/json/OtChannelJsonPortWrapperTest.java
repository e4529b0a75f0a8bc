/*
 * Checks that OtChannelJsonPortWrapper encodes each OtChannel call as JSON and decodes it on the
 * other end without loss, in both directions. A client wrapper with the client id compressor and a
 * server wrapper with the server one are joined through wire, which records each message's text
 * and parses it again before delivery. Each TestPort input is a proxy that records incoming calls
 * as strings in myReceived, and sample builds an argument for each parameter type. The closing
 * asserts count the messages on the wire and look inside the two command messages to see where
 * ROOT's id is written out in full.
 */
package jetbrains.ocelot.ot.model.protocol.json;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

import jetbrains.ocelot.base.function.Consumer;
import jetbrains.ocelot.base.json.Json;
import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.ot.commons.protocol.RejectionReason;
import jetbrains.ocelot.ot.commons.protocol.io.Port;
import jetbrains.ocelot.ot.commons.protocol.json.JsonChannel;
import jetbrains.ocelot.ot.model.RoleId;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityChildId;
import jetbrains.ocelot.ot.model.entity.EntityConceptId;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntityReference;
import jetbrains.ocelot.ot.model.entity.ot.OperationBuilder;
import jetbrains.ocelot.ot.model.entity.ot.persistence.EntityIdPersistenceContext;
import jetbrains.ocelot.ot.model.entity.ot.persistence.EntityOperationsPersistenceContext;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.persistence.id.DefaultClientIdCompressorSupplier;
import jetbrains.ocelot.ot.model.ot.persistence.id.DefaultServerIdCompressorSupplier;
import jetbrains.ocelot.ot.model.protocol.Command;
import jetbrains.ocelot.ot.model.protocol.CommandId;
import jetbrains.ocelot.ot.model.protocol.LoadCommandId;
import jetbrains.ocelot.ot.model.protocol.LoadedEntitiesTreeElement;
import jetbrains.ocelot.ot.model.protocol.OtChannel;
import jetbrains.ocelot.ot.model.protocol.RootCommandId;
import jetbrains.ocelot.ot.model.protocol.RootReconnectData;
import jetbrains.ocelot.ot.model.protocol.server.history.OtOperationRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OtChannelJsonPortWrapperTest {
  /**
   * render uses this context to print operations, and it is the only user, so the sent and the
   * received operation are printed the same way whichever compressor carried them.
   */
  private static final EntityOperationsPersistenceContext PLAIN = new EntityOperationsPersistenceContext(new EntityIdPersistenceContext(null));
  /**
   * ROOT appears in every command, record, load id and reconnect tree that sample builds, so its
   * id is the text the final asserts search the wire for.
   */
  private static final EntityId ROOT = new EntityId("root-with-a-long-id");

  /**
   * myReceived holds the calls delivered to either TestPort input and is cleared before each send.
   * myWire keeps every message text in send order for the whole test.
   */
  private final List<String> myReceived = new ArrayList<>();
  private final List<String> myWire = new ArrayList<>();

  /**
   * Every message, sent each way between a client's and a server's wrapper through JSON text,
   * arrives as it was sent; ids that the client has sent before travel as shortcuts both ways.
   */
  @Test
  public void eachMessageArrivesAsSent() throws Exception {
    TestPort clientSide = new TestPort("client");
    TestPort serverSide = new TestPort("server");
    OtChannelJsonPortWrapper client = new OtChannelJsonPortWrapper(clientSide, new DefaultClientIdCompressorSupplier().get());
    OtChannelJsonPortWrapper server = new OtChannelJsonPortWrapper(serverSide, new DefaultServerIdCompressorSupplier().get());
    Consumer<Throwable> fail = t -> {
      throw new AssertionError(t);
    };
    // Each wrapper's output feeds the other wrapper's input through wire, and fail turns any
    // internal error of either wrapper into a test failure.
    client.setOutput(wire(server.getInput()), fail);
    server.setOutput(wire(client.getInput()), fail);

    // Every method is driven from the client side first and then from the server side, so the
    // server's messages fill the second half of myWire.
    for (TestPort from : Arrays.asList(clientSide, serverSide)) {
      for (Method method : OtChannel.class.getMethods()) {
        Object[] args = new Object[method.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
          // Each argument is built from the parameter's generic type, so a list parameter gets a
          // list of samples of its item type.
          args[i] = sample(method.getGenericParameterTypes()[i]);
        }
        myReceived.clear();
        // myOutput is the channel this port received through setOutput. A call on it is encoded,
        // passed through wire, decoded, and ends at the other TestPort's recording proxy.
        method.invoke(from.myOutput, args);
        String to = from == clientSide ? "server" : "client";
        // Exactly one call must arrive, on the opposite side, with the same method name and the
        // same rendering of its arguments.
        assertEquals(Arrays.asList(to + "." + method.getName() + render(Arrays.asList(args))), myReceived);
      }
    }
    // The count is 32 because every call makes one message and the same methods are sent from both
    // sides, so the server's half starts at index 16.
    assertEquals(32, myWire.size());
    // Calls are made in getMethods order, so the position of commandReceived in that list is also
    // the position of its message within the client's half of myWire.
    int command = Arrays.asList(OtChannel.class.getMethods()).indexOf(OtChannel.class.getMethod("commandReceived", Command.class));
    assertTrue(operations(myWire.get(command)).contains(ROOT.getId()));
    // The client's command carries ROOT's id as text in its operations, while the server's
    // command, sent after the client has sent ROOT, does not.
    assertFalse(operations(myWire.get(16 + command)).contains(ROOT.getId()));
  }

  private static String operations(String commandMessage) {
    // The message is parsed as a JSON array, and element 4 is taken as the command's operations.
    return ((JsonArray) Json.parse(commandMessage)).getArray(4).toString();
  }

  private JsonChannel wire(JsonChannel to) {
    return message -> {
      myWire.add(message.toString());
      // The receiving wrapper gets a new array parsed from the recorded text, never the sender's
      // object, so only what survives as text gets across.
      to.messageReceived((JsonArray) Json.parse(message.toString()));
    };
  }

  /**
   * A parameterized type such as List<EntityId> gives a two-item list of samples of its first type
   * argument, for example [new EntityId(), new EntityId()]. Any type not listed throws with the
   * type's name, so an OtChannel method with a new parameter type fails the test.
   */
  private static Object sample(Type type) {
    if (type instanceof ParameterizedType) {
      Type item = ((ParameterizedType) type).getActualTypeArguments()[0];
      return Arrays.asList(sample(item), sample(item));
    }
    if (type == int.class) {
      return 7;
    }
    if (type == RejectionReason.class) {
      return RejectionReason.ACCESS_DENIED;
    }
    if (type == CommandId.class) {
      return new CommandId();
    }
    if (type == EntityId.class) {
      return new EntityId();
    }
    if (type == RootCommandId.class) {
      return new RootCommandId(ROOT);
    }
    if (type == LoadCommandId.class) {
      // The load id names two references under ROOT: the entity "a" and ROOT itself.
      return new LoadCommandId(new CommandId(), ROOT, Arrays.asList(new EntityReference(ROOT, new EntityId("a")), new EntityReference(ROOT, ROOT)));
    }
    if (type == RootReconnectData.class) {
      LoadedEntitiesTreeElement tree = new LoadedEntitiesTreeElement(ROOT);
      tree.addChild(new LoadedEntitiesTreeElement(new EntityId("a")));
      // The reconnect data holds the tree ROOT → a and the number 3.
      return new RootReconnectData(tree, 3);
    }
    if (type == Command.class) {
      return new Command(new RootCommandId(ROOT), 4, operation());
    }
    if (type == OtOperationRecord.class) {
      return new OtOperationRecord(new RootCommandId(ROOT), 4, 5, operation());
    }
    throw new IllegalArgumentException(type.toString());
  }

  private static Operation<EntityContext> operation() {
    // The operation creates ROOT with one child "a" under the multi role "kids", so both ids
    // appear in the serialized operations.
    Entity root = new Entity(new EntityConceptId("c"), ROOT);
    root.get(new EntityChildId("kids", RoleId.MULTI)).add(new Entity(new EntityConceptId("c"), new EntityId("a")));
    return OperationBuilder.buildRootOperation(root);
  }

  @SuppressWarnings("unchecked")
  private static String render(Object value) {
    if (value instanceof Collection) {
      List<String> items = new ArrayList<>();
      for (Object item : (Collection<Object>) value) {
        items.add(render(item));
      }
      return items.toString();
    }
    if (value instanceof Command) {
      Command command = (Command) value;
      return command + render(command.getOperation());
    }
    if (value instanceof OtOperationRecord) {
      OtOperationRecord record = (OtOperationRecord) value;
      return record + render(record.getOperation());
    }
    if (value instanceof Operation) {
      return PLAIN.serialize(EntityOperationsPersistenceContext.CONTEXT, (Operation<EntityContext>) value).toString();
    }
    return String.valueOf(value);
  }

  /**
   * One end of a wrapper: calls on the input are recorded under the port's name, the output is the
   * channel the wrapper supplies, and dispose does nothing.
   */
  private class TestPort implements Port<OtChannel, OtChannel> {
    private final OtChannel myInput;
    private OtChannel myOutput;

    TestPort(String name) {
      myInput = (OtChannel) Proxy.newProxyInstance(OtChannel.class.getClassLoader(), new Class<?>[] {OtChannel.class}, (proxy, method, args) -> {
        myReceived.add(name + "." + method.getName() + render(Arrays.asList(args)));
        return null;
      });
    }

    @Override
    public OtChannel getInput() {
      return myInput;
    }

    @Override
    public void setOutput(OtChannel output, Consumer<Throwable> internalErrorHandler) {
      myOutput = output;
    }

    @Override
    public void dispose() {
    }
  }
}
