/*
 * Stands in for the remote account-settings server, which is not part of this repository: it
 * serves AccountSettingsService from users kept in memory.
 */
package notebookserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.datalore.platform.services.accountSettingsService.AccountSettingsService;
import jetbrains.datalore.platform.services.accountSettingsService.AccountSettingsServicePersisters;
import jetbrains.datalore.platform.services.coreModel.Contact;
import jetbrains.datalore.platform.services.coreModel.Email;
import jetbrains.datalore.platform.services.coreModel.User;
import jetbrains.datalore.platform.services.coreModel.UserPublicInfo;
import jetbrains.datalore.platform.services.coreModel.UserSettings;
import jetbrains.datalore.platform.services.coreModel.WorksheetViewType;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.async.Asyncs;
import jetbrains.ocelot.base.function.Supplier;
import jetbrains.ocelot.base.id.IdGenerator;
import jetbrains.ocelot.ot.commons.protocol.Credentials;
import jetbrains.ocelot.ot.commons.protocol.CredentialsRecipient;
import jetbrains.ocelot.ot.rpc.RpcServiceFactory;
import jetbrains.ocelot.ot.rpc.persistence.RpcPersistentContext;

/**
 * Stands in for the remote account-settings server, which is not part of this program. It serves
 * {@link AccountSettingsService} to each RPC connection from users it keeps in memory; a
 * connection acts for the user its credentials name.
 */
public class AccountSettingsServer implements RpcServiceFactory<AccountSettingsService> {
  private final Map<String, User> myUsers = new ConcurrentHashMap<>();
  private final Map<String, UserSettings> mySettings = new ConcurrentHashMap<>();
  private final Map<String, Long> myTermsAcceptTs = new ConcurrentHashMap<>();
  private final Map<String, Set<String>> myContacts = new ConcurrentHashMap<>();

  @Override
  public Class<AccountSettingsService> getServiceInterface() {
    return AccountSettingsService.class;
  }

  @Override
  public AccountSettingsService createService() {
    return new Session();
  }

  @Override
  public void registerPersisters(RpcPersistentContext context) {
    AccountSettingsServicePersisters.register(context);
  }

  private static <ValueT> Async<ValueT> answer(Supplier<ValueT> supplier) {
    try {
      return Asyncs.constant(supplier.get());
    } catch (RuntimeException e) {
      return Asyncs.failure(e);
    }
  }

  private static User find(Map<String, User> users, String id) {
    User user = users.get(id);
    if (user == null) {
      throw new IllegalArgumentException("No user " + id);
    }
    return user;
  }

  /**
   * The service of one connection.
   */
  public class Session implements AccountSettingsService, CredentialsRecipient {
    private String myUserId;

    /**
     * A user who connects for the first time gets an account with default settings, named by the
     * user's id, and accepts the terms of service now; an anonymous connection has no account.
     */
    @Override
    public void setCredentials(Credentials credentials) {
      myUserId = credentials.getUserId();
      if (credentials != Credentials.ANONYMOUS) {
        myUsers.computeIfAbsent(myUserId, id -> {
          User user = new User(id);
          user.setFullName(id);
          user.setCountry("");
          myTermsAcceptTs.put(id, System.currentTimeMillis());
          return user;
        });
      }
    }

    private User user() {
      return find(myUsers, myUserId);
    }

    private Async<Void> change(Runnable change) {
      return answer(() -> {
        synchronized (user()) {
          change.run();
        }
        return null;
      });
    }

    private Email email(String address) {
      Email email = user().findEmail(address);
      if (email == null) {
        throw new IllegalArgumentException("No email " + address);
      }
      return email;
    }

    @Override
    public Async<Void> setPrimaryEmail(String emailAddress) {
      return change(() -> {
        Email primary = email(emailAddress);
        user().getEmails().forEach(email -> email.setIsPrimary(email == primary));
      });
    }

    @Override
    public Async<Void> setBillingEmail(String emailAddress) {
      return change(() -> {
        Email billing = email(emailAddress);
        user().getEmails().forEach(email -> email.setBilling(email == billing));
      });
    }

    @Override
    public Async<Void> addNewEmail(String emailAddress) {
      return change(() -> user().getEmails().add(new Email(IdGenerator.nextBase62RandomId(), emailAddress, myUserId, false, false, null, false, false)));
    }

    @Override
    public Async<Void> deleteEmail(String emailAddress) {
      return change(() -> user().getEmails().remove(email(emailAddress)));
    }

    @Override
    public Async<User> getUser() {
      return answer(this::user);
    }

    @Override
    public Async<UserSettings> getUserSettings() {
      return answer(() -> mySettings.getOrDefault(user().getId(), new UserSettings(myUserId)));
    }

    @Override
    public Async<Long> getTermsOfServiceAcceptTs() {
      return answer(() -> myTermsAcceptTs.get(user().getId()));
    }

    @Override
    public Async<UserPublicInfo> getUserPublicInfo(String userId) {
      return answer(() -> {
        User user = find(myUsers, userId);
        return new UserPublicInfo(userId, user.getFullName(), user.getAvatarColor(), user.getAvatarUrl());
      });
    }

    @Override
    public Async<Collection<Contact>> findContacts(String pattern) {
      return answer(() -> {
        Collection<Contact> result = new ArrayList<>();
        for (String id : myContacts.getOrDefault(user().getId(), Set.of())) {
          String name = find(myUsers, id).getFullName();
          if (name != null && name.toLowerCase().contains(pattern.toLowerCase())) {
            result.add(new Contact(id, name));
          }
        }
        return result;
      });
    }

    @Override
    public Async<Void> addContact(String userId) {
      return change(() -> myContacts.computeIfAbsent(user().getId(), id -> ConcurrentHashMap.newKeySet()).add(find(myUsers, userId).getId()));
    }

    @Override
    public Async<Void> setAvatarUrl(String avatarUrl) {
      return change(() -> user().setAvatarUrl(avatarUrl));
    }

    @Override
    public Async<Void> setAvatarColor(String avatarColor) {
      return change(() -> user().setAvatarColor(avatarColor));
    }

    @Override
    public Async<Void> setWorksheetViewType(WorksheetViewType viewType) {
      return change(() -> mySettings.put(user().getId(), new UserSettings(myUserId, viewType)));
    }

    @Override
    public Async<Void> setUserName(String name) {
      return change(() -> user().setFullName(name));
    }
  }
}
