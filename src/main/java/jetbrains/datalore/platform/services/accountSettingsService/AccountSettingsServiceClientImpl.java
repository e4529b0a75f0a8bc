/*
 * Implements AccountSettingsService on the client by turning each call into one RpcClient.send.
 * Each send carries the service name, the method name, the fully qualified name of the result type
 * and the arguments packed in an Object array. No work happens locally; the returned Async is
 * whatever the RPC client yields. setClient has to run first, since every method goes through
 * myRpcClient.
 */
package jetbrains.datalore.platform.services.accountSettingsService;

import java.util.Collection;

import jetbrains.datalore.platform.services.coreModel.Contact;
import jetbrains.datalore.platform.services.coreModel.User;
import jetbrains.datalore.platform.services.coreModel.UserPublicInfo;
import jetbrains.datalore.platform.services.coreModel.UserSettings;
import jetbrains.datalore.platform.services.coreModel.WorksheetViewType;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.ot.rpc.client.ClientRpcService;
import jetbrains.ocelot.ot.rpc.client.RpcClient;

public class AccountSettingsServiceClientImpl implements AccountSettingsService, ClientRpcService {
  /**
   * This field stays null until setClient runs, so any call made before then throws
   * NullPointerException.
   */
  private RpcClient myRpcClient;

  @Override
  public void setClient(RpcClient client) {
    myRpcClient = client;
  }

  @Override
  public Async<Void> setPrimaryEmail(String emailAddress) {
    Object[] args = {emailAddress};
    // The service and method strings are what reach the other side. Renaming a Java method does
    // not change what is sent, so the literal must be edited with it.
    return myRpcClient.send("AccountSettingsService", "setPrimaryEmail", "java.lang.Void", args);
  }

  @Override
  public Async<Void> setBillingEmail(String emailAddress) {
    Object[] args = {emailAddress};
    return myRpcClient.send("AccountSettingsService", "setBillingEmail", "java.lang.Void", args);
  }

  @Override
  public Async<Void> addNewEmail(String emailAddress) {
    Object[] args = {emailAddress};
    return myRpcClient.send("AccountSettingsService", "addNewEmail", "java.lang.Void", args);
  }

  @Override
  public Async<Void> deleteEmail(String emailAddress) {
    Object[] args = {emailAddress};
    return myRpcClient.send("AccountSettingsService", "deleteEmail", "java.lang.Void", args);
  }

  @Override
  public Async<User> getUser() {
    // Methods without parameters still send an empty array rather than null.
    Object[] args = new Object[]{};
    return myRpcClient.send("AccountSettingsService", "getUser", "jetbrains.datalore.platform.services.coreModel.User", args);
  }

  @Override
  public Async<UserSettings> getUserSettings() {
    Object[] args = new Object[]{};
    return myRpcClient.send("AccountSettingsService", "getUserSettings", "jetbrains.datalore.platform.services.coreModel.UserSettings", args);
  }

  @Override
  public Async<Long> getTermsOfServiceAcceptTs() {
    Object[] args = new Object[]{};
    return myRpcClient.send("AccountSettingsService", "getTermsOfServiceAcceptTs", "java.lang.Long", args);
  }

  @Override
  public Async<UserPublicInfo> getUserPublicInfo(String userId) {
    Object[] args = {userId};
    return myRpcClient.send("AccountSettingsService", "getUserPublicInfo", "jetbrains.datalore.platform.services.coreModel.UserPublicInfo", args);
  }

  @Override
  public Async<Collection<Contact>> findContacts(String pattern) {
    Object[] args = {pattern};
    // Only the raw type java.util.Collection is named, so the element type Contact does not appear
    // in the type string.
    return myRpcClient.send("AccountSettingsService", "findContacts", "java.util.Collection", args);
  }

  @Override
  public Async<Void> addContact(String contactId) {
    Object[] args = {contactId};
    // Arguments are sent by position, so the name contactId here, against userId in the interface,
    // changes nothing on the wire.
    return myRpcClient.send("AccountSettingsService", "addContact", "java.lang.Void", args);
  }

  @Override
  public Async<Void> setAvatarUrl(String url) {
    Object[] args = {url};
    return myRpcClient.send("AccountSettingsService", "setAvatarUrl", "java.lang.Void", args);
  }

  @Override
  public Async<Void> setAvatarColor(String color) {
    Object[] args = {color};
    return myRpcClient.send("AccountSettingsService", "setAvatarColor", "java.lang.Void", args);
  }

  @Override
  public Async<Void> setWorksheetViewType(WorksheetViewType viewType) {
    // The enum is placed in the array as is; AccountSettingsServicePersisters registers a
    // persister for WorksheetViewType.
    Object[] args = {viewType};
    return myRpcClient.send("AccountSettingsService", "setWorksheetViewType", "java.lang.Void", args);
  }

  @Override
  public Async<Void> setUserName(String name) {
    Object[] args = {name};
    return myRpcClient.send("AccountSettingsService", "setUserName", "java.lang.Void", args);
  }
}
