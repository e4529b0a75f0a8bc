package jetbrains.ocelot.base.registration;

import java.util.ArrayList;
import java.util.List;

/**
 * Gathers registrations so that one {@link #remove()} removes them all, the last added first.
 */
public class CompositeRegistration extends Registration {
  private final List<Registration> myRegistrations = new ArrayList<>();

  public CompositeRegistration add(Registration registration) {
    myRegistrations.add(registration);
    return this;
  }

  @Override
  protected void doRemove() {
    // The last added is removed first; clearing afterwards drops the references to removed
    // registrations.
    for (int i = myRegistrations.size() - 1; i >= 0; i--) {
      myRegistrations.get(i).remove();
    }
    myRegistrations.clear();
  }
}
