/*
 * Translates between calls on an OtChannel and JSON arrays, in both directions. One wrapChannel
 * turns each incoming array into the matching channel call. The other returns a channel whose
 * every call builds an array and hands it to the JSON channel. Both directions share the tag
 * constants and the small write/read helpers, so a layout changed in a writer must be changed in
 * its reader too. Operations are never written inline; they go through the serializer or
 * deserializer passed in, which carry the compressed-id patch.
 */
package jetbrains.ocelot.ot.model.protocol.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.base.json.JsonValue;
import jetbrains.ocelot.ot.commons.protocol.RejectionReason;
import jetbrains.ocelot.ot.commons.protocol.io.Port;
import jetbrains.ocelot.ot.commons.protocol.json.JsonChannel;
import jetbrains.ocelot.ot.model.entity.EntityContext;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntityReference;
import jetbrains.ocelot.ot.model.ot.Operation;
import jetbrains.ocelot.ot.model.ot.persistence.id.IdCompressor;
import jetbrains.ocelot.ot.model.protocol.Command;
import jetbrains.ocelot.ot.model.protocol.CommandId;
import jetbrains.ocelot.ot.model.protocol.LoadCommandId;
import jetbrains.ocelot.ot.model.protocol.LoadedEntitiesTreeElement;
import jetbrains.ocelot.ot.model.protocol.OtChannel;
import jetbrains.ocelot.ot.model.protocol.RootCommandId;
import jetbrains.ocelot.ot.model.protocol.RootReconnectData;
import jetbrains.ocelot.ot.model.protocol.historyStreaming.CompressedIdsJsonPortWrapper;
import jetbrains.ocelot.ot.model.protocol.server.history.OtOperationRecord;

/**
 * Carries the {@link OtChannel} messages as JSON arrays, {@code [tag, ...arguments]}; operations go
 * through the operations-list coding with its compressed ids.
 */
public class OtChannelJsonPortWrapper extends CompressedIdsJsonPortWrapper<OtChannel> {
  /**
   * Each message carries its tag at index 0, and the reading switch picks the call by tag alone,
   * so every tag must be unique and both ends must use the same set.
   */
  private static final String COMMAND = "c";
  private static final String ACCEPTED = "ca";
  private static final String REJECTED = "cr";
  private static final String REJECTION_HANDLED = "rh";
  private static final String UNPROCESSED = "cu";
  private static final String RECONNECT = "r";
  private static final String RECONNECT_ACCEPTED = "ra";
  private static final String RECONNECT_REJECTED = "rr";
  private static final String LOAD = "l";
  private static final String LOAD_ACCEPTED = "la";
  private static final String LOAD_REJECTED = "lr";
  private static final String UNLOAD = "u";
  private static final String UNLOAD_HANDLED = "uh";
  private static final String HISTORY = "h";
  private static final String HISTORY_ACCEPTED = "ha";
  private static final String HISTORY_REJECTED = "hr";

  public OtChannelJsonPortWrapper(Port<OtChannel, OtChannel> originalPort, IdCompressor idCompressor) {
    super(originalPort, idCompressor);
  }

  @Override
  protected JsonChannel wrapChannel(OtChannel channel, OperationsListDeserializer deserializer) {
    // Argument positions in each case mirror the matching writer method below; for example,
    // commandAccepted arrives as ["ca", [commandId, rootId], baseVersion, resultVersion].
    return json -> {
      String tag = json.getString(0);
      switch (tag) {
        case COMMAND:
          // The operation travels as a one-element operations list, so the shared deserializer
          // unpacks it and its only entry is taken; this also applies any id shortcuts that its
          // patch carries.
          channel.commandReceived(new Command(readRootCommandId(json.getArray(1)), json.getInt(2), json.getInt(3), deserializer.deserialize(json.getArray(4)).get(0)));
          break;
        case ACCEPTED:
          channel.commandAccepted(readRootCommandId(json.getArray(1)), json.getInt(2), json.getInt(3));
          break;
        case REJECTED:
          // Reasons travel by enum name, and Enum.valueOf throws IllegalArgumentException for a
          // name this side does not know.
          channel.commandRejected(readRootCommandId(json.getArray(1)), RejectionReason.valueOf(json.getString(2)));
          break;
        case REJECTION_HANDLED:
          channel.rejectionHandled(readRootCommandId(json.getArray(1)));
          break;
        case UNPROCESSED:
          channel.commandUnprocessed(readRootCommandId(json.getArray(1)));
          break;
        case RECONNECT:
          List<RootReconnectData> roots = new ArrayList<>();
          for (JsonValue root : json.getArray(2)) {
            // Each root arrives as [tree, version], with the tree in the nested [id, [children]]
            // layout that readTree expects.
            roots.add(new RootReconnectData(readTree(((JsonArray) root).getArray(0)), ((JsonArray) root).getInt(1)));
          }
          // Here the id is a bare command id string rather than a [commandId, rootId] pair,
          // because the message carries a collection of roots, not a single one.
          channel.reconnect(new CommandId(json.getString(1)), roots);
          break;
        case RECONNECT_ACCEPTED:
          channel.reconnectAccepted(readRootCommandId(json.getArray(1)));
          break;
        case RECONNECT_REJECTED:
          // A rejected reconnect is keyed by a load command id, so it is read with the load layout
          // [commandId, rootId, [entityIds]] and not the root command one.
          channel.reconnectRejected(readLoadCommandId(json.getArray(1)), RejectionReason.valueOf(json.getString(2)));
          break;
        case LOAD:
          channel.load(readLoadCommandId(json.getArray(1)));
          break;
        case LOAD_ACCEPTED:
          channel.loadAccepted(readLoadCommandId(json.getArray(1)));
          break;
        case LOAD_REJECTED:
          channel.loadRejected(readLoadCommandId(json.getArray(1)), RejectionReason.valueOf(json.getString(2)));
          break;
        case UNLOAD:
          channel.unload(new CommandId(json.getString(1)), readIds(json.getArray(2)));
          break;
        case UNLOAD_HANDLED:
          channel.unloadHandled(new CommandId(json.getString(1)), readIds(json.getArray(2)));
          break;
        case HISTORY:
          channel.loadHistory(readRootCommandId(json.getArray(1)), json.getInt(2), json.getInt(3));
          break;
        case HISTORY_ACCEPTED:
          JsonArray records = json.getArray(2);
          // The operations of all records come as one list with one shared patch; record i is
          // paired with operation i.
          List<Operation<EntityContext>> ops = deserializer.deserialize(json.getArray(3));
          List<OtOperationRecord> history = new ArrayList<>();
          for (int i = 0; i < records.size(); i++) {
            JsonArray record = records.getArray(i);
            history.add(new OtOperationRecord(readRootCommandId(record.getArray(0)), record.getInt(1), record.getInt(2), ops.get(i)));
          }
          channel.loadHistoryAccepted(readRootCommandId(json.getArray(1)), history);
          break;
        case HISTORY_REJECTED:
          channel.loadHistoryRejected(readRootCommandId(json.getArray(1)), RejectionReason.valueOf(json.getString(2)));
          break;
        // An unknown tag throws instead of being dropped, so a new message type needs both ends
        // updated together.
        default:
          throw new IllegalArgumentException("Unknown OT message " + json);
      }
    };
  }

  @Override
  protected OtChannel wrapChannel(JsonChannel jsonChannel, OperationsListSerializer serializer) {
    // Each call builds its message and passes it straight to the JSON channel, with nothing
    // buffered or reordered.
    return new OtChannel() {
      @Override
      public void commandReceived(Command cmd) {
        // The single operation is wrapped in a list so it uses the same [patch, ops] coding as
        // history; with a self-updating compressor this serialize call may make new shortcuts,
        // which the patch then carries.
        send(message(COMMAND, write(cmd.getCommandId()), cmd.getBaseVersion(), cmd.getResultVersion(), serializer.serialize(Collections.singletonList(cmd.getOperation()))));
      }

      @Override
      public void commandAccepted(RootCommandId id, int baseVersion, int resultVersion) {
        send(message(ACCEPTED, write(id), baseVersion, resultVersion));
      }

      @Override
      public void commandRejected(RootCommandId id, RejectionReason reason) {
        send(message(REJECTED, write(id), reason.name()));
      }

      @Override
      public void rejectionHandled(RootCommandId id) {
        send(message(REJECTION_HANDLED, write(id)));
      }

      @Override
      public void reconnect(CommandId id, Collection<RootReconnectData> rootsToLoad) {
        JsonArray roots = new JsonArray();
        for (RootReconnectData root : rootsToLoad) {
          roots.add(message(write(root.getTreeElement()), root.getVersion()));
        }
        // The id goes as a plain string, matching the bare read in the RECONNECT case.
        send(message(RECONNECT, id.getId(), roots));
      }

      @Override
      public void reconnectAccepted(RootCommandId id) {
        send(message(RECONNECT_ACCEPTED, write(id)));
      }

      @Override
      public void reconnectRejected(LoadCommandId id, RejectionReason reason) {
        // This is written with the load layout, to match the RECONNECT_REJECTED reader.
        send(message(RECONNECT_REJECTED, write(id), reason.name()));
      }

      @Override
      public void load(LoadCommandId id) {
        send(message(LOAD, write(id)));
      }

      @Override
      public void loadAccepted(LoadCommandId id) {
        send(message(LOAD_ACCEPTED, write(id)));
      }

      @Override
      public void loadRejected(LoadCommandId id, RejectionReason reason) {
        send(message(LOAD_REJECTED, write(id), reason.name()));
      }

      @Override
      public void unload(CommandId id, Collection<EntityId> rootIds) {
        send(message(UNLOAD, id.getId(), writeIds(rootIds)));
      }

      @Override
      public void unloadHandled(CommandId id, Collection<EntityId> rootIds) {
        send(message(UNLOAD_HANDLED, id.getId(), writeIds(rootIds)));
      }

      @Override
      public void commandUnprocessed(RootCommandId commandId) {
        send(message(UNPROCESSED, write(commandId)));
      }

      @Override
      public void loadHistory(RootCommandId id, int from, int to) {
        send(message(HISTORY, write(id), from, to));
      }

      @Override
      public void loadHistoryAccepted(RootCommandId id, List<OtOperationRecord> history) {
        JsonArray records = new JsonArray();
        List<Operation<EntityContext>> ops = new ArrayList<>();
        for (OtOperationRecord record : history) {
          records.add(message(write(record.getCommandId()), record.getBaseVersion(), record.getResultVersion()));
          ops.add(record.getOperation());
        }
        // Metadata records and operations go as two parallel arrays. Serializing all operations in
        // one call gives a single patch for the whole batch and keeps operation i aligned with
        // record i for the reader.
        send(message(HISTORY_ACCEPTED, write(id), records, serializer.serialize(ops)));
      }

      @Override
      public void loadHistoryRejected(RootCommandId id, RejectionReason reason) {
        send(message(HISTORY_REJECTED, write(id), reason.name()));
      }

      private void send(JsonArray message) {
        jsonChannel.messageReceived(message);
      }
    };
  }

  /**
   * Adds the parts in order: a JsonValue as it is, an Integer (int arguments are boxed by the
   * varargs call) as a number, and anything else cast to String, so a part of any other type fails
   * with ClassCastException.
   */
  private static JsonArray message(Object... parts) {
    JsonArray result = new JsonArray();
    for (Object part : parts) {
      if (part instanceof JsonValue) {
        result.add((JsonValue) part);
      } else if (part instanceof Integer) {
        result.add((Integer) part);
      } else {
        result.add((String) part);
      }
    }
    return result;
  }

  /**
   * Layout is [commandId, rootId], read back by readRootCommandId.
   */
  private static JsonArray write(RootCommandId id) {
    return message(id.getCommandId().getId(), id.getRootId().getId());
  }

  private static RootCommandId readRootCommandId(JsonArray json) {
    return new RootCommandId(new CommandId(json.getString(0)), new EntityId(json.getString(1)));
  }

  /**
   * Only the entity ids of the references are written, and the reader rebuilds each reference with
   * the command's root id; for example, ["c1","r1",["e1","e2"]] reads back as references (r1,e1)
   * and (r1,e2).
   */
  private static JsonArray write(LoadCommandId id) {
    JsonArray entities = new JsonArray();
    for (EntityReference reference : id.getReferences()) {
      entities.add(reference.getEntityId().getId());
    }
    return message(id.getCommandId().getId(), id.getRootId().getId(), entities);
  }

  private static LoadCommandId readLoadCommandId(JsonArray json) {
    EntityId rootId = new EntityId(json.getString(1));
    List<EntityReference> references = new ArrayList<>();
    for (EntityId entityId : readIds(json.getArray(2))) {
      references.add(new EntityReference(rootId, entityId));
    }
    return new LoadCommandId(new CommandId(json.getString(0)), rootId, references);
  }

  /**
   * Layout is recursive, [id, [child, ...]], with each child in the same form and a leaf written
   * as [id, []]; a root a with one child b gives ["a",[["b",[]]]].
   */
  private static JsonArray write(LoadedEntitiesTreeElement element) {
    JsonArray children = new JsonArray();
    for (LoadedEntitiesTreeElement child : element.getChildren()) {
      children.add(write(child));
    }
    return message(element.getId().getId(), children);
  }

  /**
   * Inverse of the tree writer; children are added in array order, keeping their written order.
   */
  private static LoadedEntitiesTreeElement readTree(JsonArray json) {
    LoadedEntitiesTreeElement element = new LoadedEntitiesTreeElement(new EntityId(json.getString(0)));
    for (JsonValue child : json.getArray(1)) {
      element.addChild(readTree((JsonArray) child));
    }
    return element;
  }

  /**
   * Ids go as a flat array of strings in the collection's iteration order.
   */
  private static JsonArray writeIds(Collection<EntityId> ids) {
    JsonArray result = new JsonArray();
    for (EntityId id : ids) {
      result.add(id.getId());
    }
    return result;
  }

  /**
   * Inverse of writeIds, keeping the array order.
   */
  private static List<EntityId> readIds(JsonArray json) {
    List<EntityId> result = new ArrayList<>();
    for (int i = 0; i < json.size(); i++) {
      result.add(new EntityId(json.getString(i)));
    }
    return result;
  }
}
