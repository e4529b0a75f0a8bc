/*
 * Output of one Python block, kept as node properties and child lists so that each part can be
 * edited and observed on its own. Text and status use standard persisters. The error map is stored
 * as JSON text, turned into plain Java values by fromJson and back by toJson. Display data and
 * reprs are two separate child lists of OutputRepr nodes.
 */
package jetbrains.datalore.platform.services.outputModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.datalore.platform.services.blockOutputModel.BlockOutput;
import jetbrains.ocelot.base.json.Json;
import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.base.json.JsonBoolean;
import jetbrains.ocelot.base.json.JsonNull;
import jetbrains.ocelot.base.json.JsonNumber;
import jetbrains.ocelot.base.json.JsonObject;
import jetbrains.ocelot.base.json.JsonString;
import jetbrains.ocelot.base.json.JsonValue;
import jetbrains.ocelot.base.observable.collections.list.ObservableList;
import jetbrains.ocelot.base.observable.property.Property;
import jetbrains.ocelot.base.persister.Persister;
import jetbrains.ocelot.base.persister.Persisters;
import jetbrains.ocelot.ot.model.RoleId;
import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeChildId;
import jetbrains.ocelot.ot.model.node.NodeConceptId;
import jetbrains.ocelot.ot.model.node.NodeId;
import jetbrains.ocelot.ot.model.node.NodePropertyId;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

/**
 * Output of one Python block: its printed text, the error map of a failed run (null when the run
 * did not fail), the computation status, and the shown values.
 */
public class PythonBlockOutput extends BlockOutput {
    public static final NodeConceptId CONCEPT_ID = new NodeConceptId("lcEqXdJszW0eryBhWeubla", "PythonBlockOutput", true);
    public static final NodePropertyId TEXT = new NodePropertyId("pmEtL9u9mrkIIwPLcaAoAb", "PythonBlockOutput.text");
    public static final NodePropertyId ERROR = new NodePropertyId("2wWSC5ZfDkVru6RprGlc9l", "PythonBlockOutput.error");
    public static final NodePropertyId STATUS = new NodePropertyId("ci6Q3aY0KIYBcXBm9MdfNC", "PythonBlockOutput.status");
    /**
     * Both child roles hold many OutputRepr nodes, and display data and reprs are kept apart.
     */
    public static final NodeChildId DISPLAY_DATA = new NodeChildId("7VsjssMYcGIuC5iMuTaZtl", "PythonBlockOutput.displayData", RoleId.MULTI);
    public static final NodeChildId REPRS = new NodeChildId("Mw6FqrMAH3l721UhlSDvTy", "PythonBlockOutput.reprs", RoleId.MULTI);

    /**
     * The error map as JSON text; numbers read back as Doubles, as the kernel sends them.
     */
    private static final Persister<Map<String, Object>> ERROR_PERSISTER = Persisters.nullable(new Persister<Map<String, Object>>() {
        @SuppressWarnings("unchecked")
        @Override
        public Map<String, Object> deserialize(String value) {
            // Parses the stored text, then turns it into nested maps, lists and plain values.
            return (Map<String, Object>) fromJson(Json.parse(value));
        }

        @Override
        public String serialize(Map<String, Object> value) {
            // Any Integer or Long in the map is written as a double.
            return toJson(value).toString();
        }
    });

    /**
     * Stages of a block's computation.
     */
    public enum ComputationStatus {
        NONE,
        QUEUED,
        RUNNING,
        DONE,
    }

    private final Property<String> myOutputText = getProperty(TEXT, Persisters.stringPersister());
    /**
     * Typed through ERROR_PERSISTER, so callers see a map and never the JSON text.
     */
    private final Property<Map<String, Object>> myErrorInfo = getProperty(ERROR, ERROR_PERSISTER);
    /**
     * NONE is given to the enum persister as its default value.
     */
    private final Property<ComputationStatus> myStatus = getProperty(STATUS, Persisters.enumPersister(ComputationStatus.class, ComputationStatus.NONE));
    private final ObservableList<OutputRepr> myDisplayData = getChildren(DISPLAY_DATA, OutputRepr.class);
    private final ObservableList<OutputRepr> myReprs = getChildren(REPRS, OutputRepr.class);

    /**
     * A new empty output of the block with the given node id.
     */
    public PythonBlockOutput(WrapperContext ctx, NodeId inputId) {
        super(ctx, CONCEPT_ID, inputId);
    }

    public PythonBlockOutput(WrapperContext ctx, Node node) {
        super(ctx, node);
    }

    /**
     * A JSON value as plain values: maps, lists, Doubles, Booleans, Strings and nulls.
     */
    public static Object fromJson(JsonValue json) {
        // Objects become LinkedHashMaps, keeping the key order that keySet gives; each value is
        // converted recursively.
        if (json instanceof JsonObject) {
            JsonObject object = (JsonObject) json;
            Map<String, Object> map = new LinkedHashMap<>();
            object.keySet().forEach(key -> map.put(key, fromJson(object.get(key))));
            return map;
        }
        if (json instanceof JsonArray) {
            // Arrays become ArrayLists in item order, with each item converted recursively.
            List<Object> list = new ArrayList<>();
            ((JsonArray) json).forEach(item -> list.add(fromJson(item)));
            return list;
        }
        if (json instanceof JsonNumber) {
            // Every number becomes a Double, so 3 and 3.0 both read back as 3.0.
            return ((JsonNumber) json).getDoubleValue();
        }
        if (json instanceof JsonBoolean) {
            return ((JsonBoolean) json).getBooleanValue();
        }
        // Strings stay strings; JsonNull and any other JSON type become null.
        return json instanceof JsonString ? ((JsonString) json).getStringValue() : null;
    }

    /**
     * Inverse of fromJson for the values fromJson produces, but it accepts wider input: any Map,
     * any Collection and any Number.
     */
    private static JsonValue toJson(Object value) {
        // Map keys are turned into strings with toString, so an Integer key 1 becomes "1".
        if (value instanceof Map) {
            JsonObject object = new JsonObject();
            ((Map<?, ?>) value).forEach((key, item) -> object.put(key.toString(), toJson(item)));
            return object;
        }
        if (value instanceof Collection) {
            JsonArray array = new JsonArray();
            ((Collection<?>) value).forEach(item -> array.add(toJson(item)));
            return array;
        }
        if (value instanceof Number) {
            // Numbers of any type go through doubleValue, so an Integer 3 is written as the double
            // 3.0.
            return new JsonNumber(((Number) value).doubleValue());
        }
        if (value instanceof Boolean) {
            return new JsonBoolean((Boolean) value);
        }
        // Null becomes JsonNull; anything else, such as an enum constant, is written as its
        // toString text.
        return value == null ? new JsonNull() : new JsonString(value.toString());
    }

    /**
     * Property bound to the node's TEXT property; setting it edits the node.
     */
    public Property<String> getOutputText() {
        return myOutputText;
    }

    /**
     * Setting a map stores it as JSON text through ERROR_PERSISTER.
     */
    public Property<Map<String, Object>> errorInfo() {
        return myErrorInfo;
    }

    public Property<ComputationStatus> getComputationStatusProp() {
        return myStatus;
    }

    /**
     * Children under DISPLAY_DATA, separate from the reprs list below.
     */
    public ObservableList<OutputRepr> getDisplayDataList() {
        return myDisplayData;
    }

    public ObservableList<OutputRepr> getOutputReprList() {
        return myReprs;
    }
}
