/*
 * Static helpers over entity trees: deep copies that keep or replace ids, clearing, root lookup
 * and pretty printing. Copying runs through the private copyContent, which fills the target's
 * properties, references and model blobs first and then recurses into each child set. Each child
 * copy is built by a factory function and added to the same child set on the copy. Pretty printing
 * passes one StringBuilder and a growing indent down the recursion.
 */
package jetbrains.ocelot.ot.model.entity;

import java.util.HashSet;
import java.util.Set;

import jetbrains.ocelot.base.composite.Composites;
import jetbrains.ocelot.base.function.Function;
import jetbrains.ocelot.base.function.Functions;
import jetbrains.ocelot.base.function.Predicate;
import jetbrains.ocelot.ot.model.node.Model;
import jetbrains.ocelot.ot.model.node.Nodes;

public final class Entities {
  private static final String PRETTY_PRINT_ENTITY_INDENT = "  ";
  /**
   * Factory that keeps both concept id and id.
   */
  private static final Function<Entity, Entity> ENTITY_WITH_THE_SAME_ID = value -> new Entity(value.getConceptId(), value.getId());
  /**
   * Factory that passes only the concept id, leaving the id to the Entity constructor.
   */
  private static final Function<Entity, Entity> ENTITY_WITH_NEW_ID = value -> new Entity(value.getConceptId());

  /**
   * Builds a new context and adds an id-preserving copy of each root; the source context is only
   * read.
   */
  public static EntityContext copyPreservingIds(EntityContext entityContext) {
    EntityContext context = new EntityContext();
    for (Entity root : entityContext.getRootEntities()) {
      context.getRootEntities().add(copyPreservingIds(root));
    }
    return context;
  }

  public static Entity copyPreservingIds(Entity entity) {
    Entity copy = ENTITY_WITH_THE_SAME_ID.apply(entity);
    copyContent(entity, copy);
    return copy;
  }

  /**
   * The filter is applied to children at every depth but never to the entity itself, and a
   * rejected child is skipped with its whole subtree.
   */
  public static Entity copyNotPreservingIds(Entity entity, Predicate<Entity> childFilter) {
    Entity copy = ENTITY_WITH_NEW_ID.apply(entity);
    copyContent(entity, copy, ENTITY_WITH_NEW_ID, childFilter);
    return copy;
  }

  public static Entity copyNotPreservingIds(Entity entity) {
    return copyNotPreservingIds(entity, Functions.alwaysTrue());
  }

  private static void copyContent(Entity entity, Entity copy, Function<Entity, Entity> entityFactory, Predicate<Entity> childFilter) {
    copyProperties(entity, copy);
    copyReferences(entity, copy);
    copyModel(entity, copy);
    for (EntityChildId childId : entity.getChildIds()) {
      EntitySet children = entity.get(childId);
      for (Entity child : children) {
        // Each kept child is copied in full before being added to the copy's child set of the same
        // id.
        if (childFilter.test(child)) {
          Entity childCopy = entityFactory.apply(child);
          copyContent(child, childCopy, entityFactory, childFilter);
          copy.get(childId).add(childCopy);
        }
      }
    }

  }

  public static void copyProperties(Entity from, Entity to) {
    for (EntityPropertyId propId : from.getPropertyIds()) {
      // Property values are set on the target as they are, without copying them.
      to.set(propId, from.get(propId));
    }
  }

  public static void copyReferences(Entity from, Entity to) {
    for (EntityReferenceId refId : from.getReferenceIds()) {
      Set<EntityReference> targets = from.get(refId);
      // addAll keeps any targets the destination already had, so references are merged, not
      // replaced.
      to.get(refId).addAll(targets);
    }
  }

  public static void copyModel(Entity from, Entity to) {
    for (EntityModelBlobId blobId : from.getModelBlobIds()) {
      Model model = from.get(blobId);
      // A null blob is passed through as null, since copy() cannot be called on it.
      if (model == null) {
        to.set(blobId, null);
        continue;
      }
      to.set(blobId, model.copy());
    }
  }

  /**
   * Fills an existing entity: properties and blobs from the source overwrite, while references and
   * children are added to what copy already holds.
   */
  public static void copyContent(Entity entity, Entity copy) {
    copyContent(entity, copy, ENTITY_WITH_THE_SAME_ID, Functions.alwaysTrue());
  }

  public static void copyContentNotPreservingIds(Entity entity, Entity copy) {
    copyContent(entity, copy, ENTITY_WITH_NEW_ID, Functions.alwaysTrue());
  }

  /**
   * An entity without a context gives null instead of a root.
   */
  public static Entity getRoot(Entity entity) {
    if (entity.getEntityContext() == null) return null;
    return Composites.root(entity);
  }

  public static boolean hasAncestorWithId(EntityId ancestorId, Entity entity) {
    return null != Composites.<Entity>getClosestAncestor(entity, true, e -> e.getId().equals(ancestorId));
  }

  /**
   * Child sets are only emptied; the removed children are not cleared themselves.
   */
  public static void clear(Entity entity) {
    clearSelfContent(entity);
    for (EntityChildId id : entity.getChildIds()) {
      entity.get(id).clear();
    }
  }

  public static void clearSelfContent(Entity entity) {
    for (EntityPropertyId id : entity.getPropertyIds()) {
      // Properties and blobs are set to null rather than removed, so their ids still get iterated.
      entity.set(id, null);
    }
    for (EntityModelBlobId id : entity.getModelBlobIds()) {
      entity.set(id, null);
    }
    for (EntityReferenceId id : entity.getReferenceIds()) {
      entity.get(id).clear();
    }
  }

  public static Set<EntityId> getRootIds(EntityContext model) {
    // A set collapses any repeated root id into one entry.
    Set<EntityId> rootIds = new HashSet<>();
    for (Entity root : model.getRootEntities()) {
      rootIds.add(root.getId());
    }
    return rootIds;
  }

  public static String prettyPrint(Entity entity) {
    StringBuilder str = new StringBuilder();
    prettyPrint(entity, "", str);
    return str.toString();
  }

  /**
   * Every root line, including the last, ends with ",\n" before the closing "]".
   */
  public static String prettyPrint(EntityContext context) {
    StringBuilder str = new StringBuilder();
    str.append("EntityContext = [\n");
    for (Entity entity : context.getRootEntities()) {
      str.append(PRETTY_PRINT_ENTITY_INDENT);
      prettyPrint(entity, PRETTY_PRINT_ENTITY_INDENT, str);
      str.append(",\n");
    }
    str.append("]");
    return str.toString();
  }

  /**
   * The opening line is not indented here, because callers append the indent first; indent is used
   * only for the closing brace. With indent "", section headers get "  " and children get "    ".
   * Every section header is printed even when it is empty.
   */
  private static void prettyPrint(Entity entity, String indent, StringBuilder str) {
    str.append("Entity(id=").append(entity.getId()).append(", concept=").append(entity.getConceptId()).append(") = {\n");
    String newIndent = indent + PRETTY_PRINT_ENTITY_INDENT;
    str.append(newIndent).append("Properties:\n");
    for (EntityPropertyId propertyId : entity.getPropertyIds()) {
      str.append(newIndent).append(propertyId).append(" = ").append(entity.get(propertyId)).append(",\n");
    }
    str.append(newIndent).append("References:\n");
    for (EntityReferenceId refId : entity.getReferenceIds()) {
      str.append(newIndent).append(refId).append(" = ").append(entity.get(refId)).append("\n");
    }
    str.append(newIndent).append("Models:\n");
    for (EntityModelBlobId blobId : entity.getModelBlobIds()) {
      str.append(newIndent).append(blobId).append(": ");
      // The model's own printout gets the section indent, so it lines up with the other entries.
      str.append(Nodes.prettyPrint(entity.get(blobId), newIndent));
      str.append(",\n");
    }
    str.append(newIndent).append("Children:\n");
    for (EntityChildId childId : entity.getChildIds()) {
      str.append(newIndent).append(childId).append(" = [\n");
      String childIndent = newIndent + PRETTY_PRINT_ENTITY_INDENT;
      for (Entity child : entity.get(childId)) {
        str.append(childIndent);
        prettyPrint(child, childIndent, str);
        str.append(",\n");
      }
      str.append(newIndent).append("],\n");
    }
    str.append(indent).append("}");
  }

  private Entities() {
  }
}
