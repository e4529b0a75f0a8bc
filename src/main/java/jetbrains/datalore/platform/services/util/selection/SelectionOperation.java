/*
 * One step in the selection log. A plain operation matches only its own entity.
 * SelectionUntilOperation matches a contiguous run between two entities when it is given siblings
 * in list order, using a flag that flips at each end. The run includes its 'to' entity but reports
 * false for its 'from' entity, which the anchor operation before it already selects.
 */
package jetbrains.datalore.platform.services.util.selection;

public class SelectionOperation<TypeT> {
  public static <TypeT> SelectionOperation<TypeT> single(TypeT entity) {
    return new SelectionOperation<>(entity);
  }

  /**
   * The first argument is the end that is included in the range and the second is the anchor.
   */
  public static <TypeT> SelectionOperation<TypeT> range(TypeT to, TypeT from) {
    return new SelectionUntilOperation<>(to, from);
  }

  private final TypeT entity;

  public SelectionOperation(TypeT entity) {
    this.entity = entity;
  }

  public boolean match(TypeT entity) {
    // A null entity makes match throw.
    return this.entity.equals(entity);
  }

  public TypeT getEntity() {
    return entity;
  }

  public static class SelectionUntilOperation<TypeT> extends SelectionOperation<TypeT> {
    private final TypeT myFromEntity;
    /**
     * Carries state between calls, so one range must see the siblings in order within one pass,
     * e.g. siblings A B C D with range to D from B: A false, B flips on and returns false, C true,
     * D flips off and returns true.
     */
    private boolean matching;

    public SelectionUntilOperation(TypeT entity, TypeT fromEntity) {
      super(entity);
      myFromEntity = fromEntity;
    }

    @Override
    public boolean match(TypeT entity) {
      if (getEntity().equals(entity)) {
        matching = !matching;
        return true;
      } else if (myFromEntity.equals(entity)) {
        matching = !matching;
        return false;
      }

      // Between the two ends this is true, and outside them false; after a pass that meets both
      // ends the flag is back to false.
      return matching;
    }
  }
}
