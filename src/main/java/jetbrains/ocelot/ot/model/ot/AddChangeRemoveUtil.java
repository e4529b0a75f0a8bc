package jetbrains.ocelot.ot.model.ot;

/**
 * Tells add, change and remove operations of one kind apart and builds them, for merging per role.
 */
public interface AddChangeRemoveUtil<ModelT, RoleT, DataT, InnerModelT> {
  boolean isAdd(Operation<?> op);

  boolean isRemove(Operation<?> op);

  boolean isChange(Operation<?> op);

  /**
   * getRole and getData take apart what createAdd and createRemove build; createChange wraps an
   * operation of the inner model.
   */
  RoleT getRole(Operation<ModelT> op);

  DataT getData(Operation<ModelT> op);

  Operation<ModelT> createAdd(RoleT role, DataT data);

  Operation<ModelT> createRemove(RoleT role, DataT data);

  Operation<ModelT> createChange(RoleT role, Operation<InnerModelT> innerOp);
}
