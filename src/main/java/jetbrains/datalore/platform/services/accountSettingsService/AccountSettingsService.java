/*
 * Declares the account settings operations that the client calls over RPC. The OtRpcService
 * annotation names the service and marks it for client use. AccountSettingsServiceClientImpl
 * forwards each method under that name. Every method returns an Async for the remote answer, and
 * the operations that change data resolve to Void.
 */
package jetbrains.datalore.platform.services.accountSettingsService;

import java.util.Collection;

import jetbrains.datalore.platform.services.coreModel.Contact;
import jetbrains.datalore.platform.services.coreModel.User;
import jetbrains.datalore.platform.services.coreModel.UserPublicInfo;
import jetbrains.datalore.platform.services.coreModel.UserSettings;
import jetbrains.datalore.platform.services.coreModel.WorksheetViewType;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.ot.rpc.RpcService;
import jetbrains.ocelot.ot.rpc.annotation.OtRpcService;

@OtRpcService(
    name = "AccountSettingsService",
    client = true
)
public interface AccountSettingsService extends RpcService {
  Async<Void> setPrimaryEmail(String emailAddress);

  Async<Void> setBillingEmail(String emailAddress);

  Async<Void> addNewEmail(String emailAddress);

  Async<Void> deleteEmail(String emailAddress);

  /**
   * UserViewModel.reloadUser calls this, stores the result and copies the user's emails into its
   * observable list.
   */
  Async<User> getUser();

  /**How to keep it in sync with {@link UserViewModel#myUser}? **/
  Async<UserSettings> getUserSettings();

  Async<Long> getTermsOfServiceAcceptTs();

  /**{@link CachingUserPublicInfoProvider}**/
  Async<UserPublicInfo> getUserPublicInfo(String userId);

  /**
   * The pattern is passed to the server unchanged, and the result is a collection of Contact
   * objects.
   */
  Async<Collection<Contact>> findContacts(String pattern);

  /**
   * Here the parameter is called userId; the client implementation calls it contactId, but only
   * the argument's position is sent.
   */
  Async<Void> addContact(String userId);

  Async<Void> setAvatarUrl(String avatarUrl);

  Async<Void> setAvatarColor(String avatarColor);

  Async<Void> setWorksheetViewType(WorksheetViewType viewType);

  Async<Void> setUserName(String name);
}
