/*
 * Supplies public info for a user id asynchronously; AccountSettingsModule binds it to
 * CachingUserPublicInfoProvider.
 */
package jetbrains.datalore.platform.services.accountSettingsService;

import jetbrains.datalore.platform.services.coreModel.UserPublicInfo;
import jetbrains.ocelot.base.async.Async;

public interface UserPublicInfoProvider {
  Async<UserPublicInfo> load(String userId);
}
