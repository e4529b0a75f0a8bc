/*
 * Keeps a static list of navigation controllers in registration order, so that only the most
 * recently registered one is bound to input. register binds the new controller and unbinds every
 * earlier one, and unregister unbinds the given one and rebinds whichever is now last.
 */
package jetbrains.datalore.platform.services.util.selection;

import java.util.ArrayList;
import java.util.List;

import jetbrains.ocelot.base.registration.Disposable;

public abstract class NavigationController<TypeT> implements Disposable {

  /**
   * Shared by all controllers; the last entry is the bound one.
   */
  private static final List<NavigationController<?>> CONTROLLERS = new ArrayList<>();

  static void register(NavigationController<?> controller) {
    // Binds before the loop and adds after it, so the loop never unbinds the new controller.
    controller.bind();
    CONTROLLERS.forEach(NavigationController::unbind);
    CONTROLLERS.add(controller);
  }

  static void unregister(NavigationController<?> controller) {
    controller.unbind();
    CONTROLLERS.remove(controller);
    if (!CONTROLLERS.isEmpty()) {
      CONTROLLERS.get(CONTROLLERS.size() - 1).bind();
    }
  }

  abstract void bind();

  abstract void unbind();
}
