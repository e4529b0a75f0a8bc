/*
 * Round-trips notebook RPC value types through a persistent context carrying the computation,
 * computation-service and blob persisters. Each value is serialized to JSON, turned into text and
 * parsed back, and the test checks that nested lists, nulls and numbers survive the trip.
 */
package jetbrains.datalore.notebook.common.computation.rpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jetbrains.datalore.notebook.common.blob.Blob;
import jetbrains.datalore.notebook.common.blob.BlobPath;
import jetbrains.datalore.notebook.common.blob.rpc.BlobLoaderPersisters;
import jetbrains.datalore.platform.services.computation.model.completion.CompleteReply;
import jetbrains.datalore.platform.services.computation.model.table.TableData;
import jetbrains.datalore.platform.services.computation.model.variableView.DetailedVariableInfo;
import jetbrains.datalore.platform.services.computation.model.variableView.VariableInfo;
import jetbrains.datalore.platform.services.computationTransport.protocol.ComputationServicePersisters;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityId;
import jetbrains.ocelot.base.json.Json;
import jetbrains.ocelot.ot.rpc.persistence.RpcPersistentContext;
import org.junit.Test;

public class RpcValuesTest {
  private static final class Context extends RpcPersistentContext {
    Context() {
      // Resolves class names with Class.forName; an unknown name becomes IllegalArgumentException.
      super(name -> {
        try {
          return Class.forName(name);
        } catch (ClassNotFoundException e) {
          throw new IllegalArgumentException(e);
        }
      });
      // All three groups are registered so one context can handle every value type used below.
      ComputationRpcServicesPersisters.register(this);
      ComputationServicePersisters.register(this);
      BlobLoaderPersisters.register(this);
    }

    @SuppressWarnings("unchecked")
    <T> T roundTrip(T value) {
      // Serializing to text and parsing it back with Json.parse tests the wire form, not only the
      // in-memory JSON tree.
      return (T) deserialize(Json.parse(serialize(value).toString()));
    }
  }

  private final Context myContext = new Context();

  @Test
  public void computationRepliesRoundTrip() {
    // Column and row names are lists of lists. The checks compare against List.of values, so the
    // deserialized lists only need to be equal by content.
    TableData table = myContext.roundTrip(new TableData(
        Collections.singletonList(Arrays.asList("a", "b")), Arrays.asList(List.of("0"), List.of("1")),
        Arrays.asList(Arrays.asList("1", "x"), Arrays.asList("2", "y"))));
    assertEquals(List.of(List.of("a", "b")), table.getColumnNames());
    assertEquals(List.of(List.of("0"), List.of("1")), table.getRowNames());
    assertEquals(List.of(List.of("1", "x"), List.of("2", "y")), table.getData());

    // The second variable has a null type and a null value, which checks that nulls come back as
    // null and not as text.
    List<VariableInfo> variables = myContext.roundTrip(Arrays.asList(new VariableInfo("df", "DataFrame", "[2 rows]"), new VariableInfo("n", null, null)));
    assertEquals("DataFrame", variables.get(0).getType());
    assertEquals("[2 rows]", variables.get(0).getValue());
    assertEquals("n", variables.get(1).getName());
    assertNull(variables.get(1).getValue());

    DetailedVariableInfo detailed = myContext.roundTrip(new DetailedVariableInfo(new VariableInfo("p", "Point", "(1, 2)"),
        Arrays.asList(new VariableInfo("x", "int", "1"), new VariableInfo("y", "int", "2"))));
    assertEquals("(1, 2)", detailed.getInfo().getValue());
    assertEquals("y", detailed.getAttributes().get(1).getName());

    // 4 and 6 are the reply's cursor bounds; only the end, 6, is checked. The second match has a
    // null type.
    CompleteReply reply = myContext.roundTrip(new CompleteReply(
        Arrays.asList(new CompleteReply.Match("abs", "function"), new CompleteReply.Match("all", null)), 4, 6));
    assertEquals(6, reply.getCursorEnd());
    assertEquals("function", reply.getMatches().get(0).getType());
    assertNull(reply.getMatches().get(1).getType());
    assertEquals("all", reply.getMatches().get(1).getName());

    assertEquals(new VfsEntityId("u1", "f2"), myContext.roundTrip(new VfsEntityId("u1", "f2")));
  }

  @Test
  public void blobAndPathRoundTrip() {
    // The bytes include 0 and -1, so the encoding must carry any byte value, not only printable
    // text.
    byte[] data = {0, -1, 2, 'p', 'n', 'g'};
    assertArrayEquals(data, myContext.roundTrip(new Blob(data)).getData());
    assertEquals("img/p.png", myContext.roundTrip(new BlobPath("img/p.png")).getPath());
  }
}
