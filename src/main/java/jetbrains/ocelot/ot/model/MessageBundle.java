/*
 * Formats the text of error messages about model rules: removing or replacing a non-empty item,
 * changing the model inside an event or during view state recovery, lookups that find no entity,
 * root or model blob, mismatched concept ids, ids, roles or indexes, out-of-bounds indexes, null
 * property values and clashing child operations. Each method only concatenates its arguments into
 * a new string and changes no state. Some ids are rendered through getId(), others through their
 * own toString(), so the two kinds can look different in the text.
 */
package jetbrains.ocelot.ot.model;

import jetbrains.ocelot.base.id.BaseId;
import jetbrains.ocelot.base.values.Interval;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.entity.EntityModelBlobId;
import jetbrains.ocelot.ot.model.node.ot.childOperations.AddChildOperation;
import jetbrains.ocelot.ot.model.node.ot.childOperations.ReplaceChildOperation;
import jetbrains.ocelot.ot.model.node.ot.splitMergeOperations.BaseAddChildSplitOperation;
import jetbrains.ocelot.ot.model.node.ot.splitMergeOperations.BaseMergeRemoveChildOperation;

public final class MessageBundle {
  /**
   * Uses getId() rather than toString(), so only the raw id string appears between the quotes.
   */
  public static String getRemoveNotEmptyItemMessage(BaseId id) {
    return "Cannot remove when not empty, id='" + id.getId() + "'";
  }

  public static String getReplaceNotEmptyItemMessage(BaseId id) {
    return "Cannot replace when not empty, id='" + id.getId() + "'";
  }

  public static String getChangeModelInsideEventMessage() {
    return "Changing model inside event";
  }

  public static String getChangeModelWhileViewStateRecoveringMessage() {
    return "Changing model during view state recovering";
  }

  /**
   * The entity id is concatenated through its toString(), so the quoted text follows EntityId's
   * own formatting.
   */
  public static String getNoEntityMessage(EntityId entityId) {
    return "No entity with id='" + entityId + "'";
  }

  public static String getNoRootMessage(EntityId rootId) {
    return "No root with id='" + rootId + "'";
  }

  public static String getNoModelBlob(EntityModelBlobId blobId) {
    return "No model blob with id='" + blobId + "'";
  }

  /**
   * Reduces both ids to their getId() strings and delegates to the String overload, so both
   * overloads produce the same message format.
   */
  public static String getUnequalConceptsMessage(BaseId expected, BaseId actual) {
    return getUnequalConceptsMessage(expected.getId(), actual.getId());
  }

  public static String getUnequalConceptsMessage(String expected, String actual) {
    return "Unequal concept ids: expected='" + expected + "', actual='" + actual + "'";
  }

  public static String getUnequalIdsMessage(BaseId id1, BaseId id2) {
    return "Unequal ids: id1='" + id1.getId() + "', id2='" + id2.getId() + "'";
  }

  /**
   * Reports two ids that matched when they were required to differ; only one is printed because
   * both are equal.
   */
  public static String getEqualIdsMessage(BaseId id) {
    return "Equal ids: '" + id.getId() + "', expected: different";
  }

  public static String getUnequalRolesMessage(BaseId id1, BaseId id2) {
    return "Unequal role ids: id1='" + id1.getId() + "', id2='" + id2.getId() + "'";
  }

  /**
   * For example, getUnequalIndexMessage(2, 3) returns "Unequal indexes: 2 and 3".
   */
  public static String getUnequalIndexMessage(int index1, int index2) {
    return "Unequal indexes: " + index1 + " and " + index2;
  }

  /**
   * The description starts the sentence, so getIndexOutOfBoundsMessage("Child", 5, interval) gives
   * "Child index is out of bounds: index=5, bounds=" followed by the interval's toString().
   */
  public static String getIndexOutOfBoundsMessage(String indexDescription, int index, Interval interval) {
    return indexDescription + " index is out of bounds: index=" + index + ", bounds=" + interval;
  }

  /**
   * Unlike most methods here, the property id goes through toString() rather than getId().
   */
  public static String getNullPropertyMessage(BaseId propertyId) {
    return "Null property value: id='" + propertyId + "'";
  }

  /**
   * Both operations are rendered through their toString(), so the message carries whatever detail
   * those classes print.
   */
  public static String getAdditionAndReplacementOfSingleRoleMessage(AddChildOperation addOp, ReplaceChildOperation replaceOp) {
    return "Simultaneous addition and replacement of singleRole=true list item: " + addOp + ", " + replaceOp;
  }

  public static String getReplacingSourceMessage(BaseAddChildSplitOperation addChildSplitOp, ReplaceChildOperation replaceOp) {
    return "Detected replacing source item of " + addChildSplitOp + " with " + replaceOp;
  }

  public static String getReplacingRemovedMessage(BaseMergeRemoveChildOperation mergeRmChildOp, ReplaceChildOperation replaceOp) {
    return "Detected replacing removed item of " + mergeRmChildOp + " with " + replaceOp;
  }

  public static String getReplacingTargetMessage(BaseMergeRemoveChildOperation mergeRmChildOp, ReplaceChildOperation replaceOp) {
    return "Detected replacing target item of " + mergeRmChildOp + " with " + replaceOp;
  }

  /**
   * The private constructor prevents instances, since every member is static.
   */
  private MessageBundle() {}
}
