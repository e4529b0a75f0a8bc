/*
 * Registers, on an RpcPersistentContext, persisters for the types that account settings RPC calls
 * carry. These are the user, contact, settings and public-info objects, two enums and
 * EmailBlacklistedException. The method returns the same context it was given, so it can be
 * combined with other registrations on one context.
 */
package jetbrains.datalore.platform.services.accountSettingsService;

import jetbrains.datalore.base.json.persister.JsonPersisters;
import jetbrains.datalore.platform.services.coreModel.Contact;
import jetbrains.datalore.platform.services.coreModel.User;
import jetbrains.datalore.platform.services.coreModel.UserPublicInfo;
import jetbrains.datalore.platform.services.coreModel.UserSettings;
import jetbrains.datalore.platform.services.coreModel.WorksheetViewType;
import jetbrains.datalore.platform.services.coreModel.persister.ContactPersister;
import jetbrains.datalore.platform.services.coreModel.persister.UserPersister;
import jetbrains.datalore.platform.services.coreModel.persister.UserPublicInfoPersister;
import jetbrains.datalore.platform.services.coreModel.persister.UserSettingsPersister;
import jetbrains.datalore.platform.services.passwordValidation.PasswordValidationResult;
import jetbrains.datalore.platform.services.userManagerCommons.EmailBlacklistedException;
import jetbrains.datalore.platform.services.userManagerCommons.UserManagerPersisters;
import jetbrains.ocelot.base.persister.Persisters;
import jetbrains.ocelot.ot.rpc.persistence.RpcPersistentContext;

public final class AccountSettingsServicePersisters {
  public static RpcPersistentContext register(RpcPersistentContext context) {
    // The two enums go through different helpers: Persisters.enumPersister, with null as its
    // second argument, here, and JsonPersisters.forEnum for WorksheetViewType. Changing the helper
    // for one enum alters only that enum's encoding.
    context.register(PasswordValidationResult.class, Persisters.enumPersister(PasswordValidationResult.class, null));
    context.register(User.class, UserPersister.INSTANCE);
    context.register(Contact.class, ContactPersister.INSTANCE);
    context.register(UserSettings.class, UserSettingsPersister.INSTANCE);
    context.register(WorksheetViewType.class, JsonPersisters.forEnum(WorksheetViewType.class));
    context.register(UserPublicInfo.class, UserPublicInfoPersister.INSTANCE);
    // EmailBlacklistedException is registered alongside the model types and uses the persister
    // supplied by UserManagerPersisters.
    context.register(EmailBlacklistedException.class, UserManagerPersisters.EMAIL_BLACKLISTED_EXCEPTION_PERSISTER);

    // Returns the argument itself, so calls can be nested, as in register(other(context)).
    return context;
  }

  private AccountSettingsServicePersisters() { }
}
