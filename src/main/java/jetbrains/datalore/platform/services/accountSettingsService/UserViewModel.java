/*
 * Holds account data from AccountSettingsService on the client as observable state. reloadUser
 * writes myUser and myEmails, and reloadUserSettings writes myUserSettings. The derived
 * properties, such as the user name and the worksheet view type, follow those through map. Until a
 * fetch completes, the derived values show their fallbacks. Callers get read-only views and
 * refresh them with the reload methods.
 */
package jetbrains.datalore.platform.services.accountSettingsService;

import jetbrains.datalore.platform.services.coreModel.Email;
import jetbrains.datalore.platform.services.coreModel.User;
import jetbrains.datalore.platform.services.coreModel.UserSettings;
import jetbrains.datalore.platform.services.coreModel.WorksheetViewType;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.async.Asyncs;
import jetbrains.ocelot.base.observable.collections.list.ObservableArrayList;
import jetbrains.ocelot.base.observable.collections.list.ObservableList;
import jetbrains.ocelot.base.observable.property.Property;
import jetbrains.ocelot.base.observable.property.ReadableProperty;
import jetbrains.ocelot.base.observable.property.ValueProperty;

public class UserViewModel {
  private final AccountSettingsService myAccountSettingsService;

  /**
   * These properties are writable only inside this class; user() exposes myUser as read-only.
   */
  private final Property<User> myUser = new ValueProperty<>();
  private final Property<UserSettings> myUserSettings = new ValueProperty<>();

  private final ReadableProperty<String> myUserName;
  private final ReadableProperty<String> myAvatarColor;
  private final ReadableProperty<String> myAvatarUrl;
  private final ReadableProperty<String> myId;
  private final ReadableProperty<WorksheetViewType> myWorksheetViewType;
  private final ObservableList<Email> myEmails = new ObservableArrayList<>();

  UserViewModel(AccountSettingsService accountSettingsService) {
    myAccountSettingsService = accountSettingsService;
    // Each derived property follows myUser through map, whose second argument is the fallback
    // value. The three text fields fall back to an empty string and the id falls back to null.
    myUserName = myUser.map(User::getFullName, "");
    myAvatarColor = myUser.map(User::getAvatarColor, "");
    myAvatarUrl = myUser.map(User::getAvatarUrl, "");
    // The view type comes from the settings object rather than the user, and falls back to FLAT.
    myWorksheetViewType = myUserSettings.map(UserSettings::getWorksheetViewType, WorksheetViewType.FLAT);
    myId = myUser.map(User::getId, null);
  }

  public Async<Void> reload() {
    // Both fetches start before parallel is called, because Java evaluates both arguments first,
    // so neither waits for the other.
    return Asyncs.parallel(reloadUser(), reloadUserSettings());
  }

  public Async<Void> reloadUser() {
    return myAccountSettingsService.getUser().map(user -> {
      // The user is set before the email list is refilled. A listener on user() that reads
      // emails() synchronously therefore still sees the previous list.
      myUser.set(user);
      // Clearing and then adding fires separate removal and addition changes instead of one
      // replacement. In between, observers can see an empty list.
      myEmails.clear();
      myEmails.addAll(user.getEmails());
      // The mapped value is null because callers of this Async<Void> only learn about completion.
      return null;
    });
  }

  public Async<Void> reloadUserSettings() {
    return myAccountSettingsService.getUserSettings().map(userSettings -> {
      myUserSettings.set(userSettings);
      return null;
    });
  }

  public AccountSettingsService getAccountSettingsService() {
    return myAccountSettingsService;
  }

  public User getUser() {
    // Returns the value held now, without waiting for a pending reload.
    return myUser.get();
  }

  public ReadableProperty<User> user() {
    return myUser;
  }

  public ReadableProperty<String> userName() {
    return myUserName;
  }

  public ReadableProperty<String> avatarUrl() {
    return myAvatarUrl;
  }

  public ReadableProperty<String> avatarColor() {
    return myAvatarColor;
  }

  /**
   * Despite the getter-style name, this returns the observable id property rather than the id
   * string.
   */
  public ReadableProperty<String> getId() {
    return myId;
  }

  public ObservableList<Email> emails() {
    return myEmails;
  }

  public ReadableProperty<WorksheetViewType> worksheetViewType() {
    return myWorksheetViewType;
  }
}
