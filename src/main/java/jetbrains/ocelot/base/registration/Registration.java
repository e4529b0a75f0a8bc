package jetbrains.ocelot.base.registration;

/**
 * The handle of something registered (a listener, a scheduled task, a resource); {@link #remove()}
 * undoes the registration once, later calls do nothing.
 */
public abstract class Registration {
  /**
   * Removing it does nothing; for callers that must return a registration but registered nothing.
   */
  public static final Registration EMPTY = new Registration() {
    @Override
    protected void doRemove() {
    }
  };

  public static Registration from(final Registration... registrations) {
    CompositeRegistration result = new CompositeRegistration();
    for (Registration registration : registrations) {
      result.add(registration);
    }
    return result;
  }

  public static Registration from(final Disposable disposable) {
    return new Registration() {
      @Override
      protected void doRemove() {
        disposable.dispose();
      }
    };
  }

  private boolean myRemoved;

  protected abstract void doRemove();

  public final void remove() {
    if (myRemoved) {
      return;
    }
    // Set before doRemove, so a doRemove that calls remove() again returns at once.
    myRemoved = true;
    doRemove();
  }

  /**
   * Same as remove().
   */
  public final void dispose() {
    remove();
  }
}
