/*
 * Tells Dagger how to build the account settings objects. The RPC service is taken from the
 * application's RPC container. The user view model and the public info provider are both built on
 * that service, and each is scoped to the client context. The class has only static methods, and
 * its private constructor blocks instances.
 */
package jetbrains.datalore.platform.services.accountSettingsService;

import dagger.Module;
import dagger.Provides;

import jetbrains.datalore.platform.services.appRpcServiceContainer.AppRpcServiceContainer;
import jetbrains.datalore.platform.services.scope.clientContext.ClientContextScope;

@Module
public final class AccountSettingsModule {

    @Provides
    static AccountSettingsService provideAccountSettingsService(AppRpcServiceContainer appRpcServiceContainer) {
        // This binding has no scope, so each injection of the service calls getService again.
        return appRpcServiceContainer.getService(AccountSettingsService.class);
    }

    @Provides
    @ClientContextScope
    static UserViewModel provideUserViewModel(AccountSettingsService accountSettingsService) {
        UserViewModel res = new UserViewModel(accountSettingsService);
        // The first load starts at once, and its Async is discarded. The model is therefore handed
        // out before its user and settings arrive, and they fill in later through its properties.
        res.reload();
        return res;
    }

    @Provides
    @ClientContextScope
    static UserPublicInfoProvider provideUserPublicInfoProvider(AccountSettingsService accountSettingsService) {
        return new CachingUserPublicInfoProvider(accountSettingsService);
    }

    private AccountSettingsModule() {
    }
}
