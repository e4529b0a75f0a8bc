/*
 * Caches user public info per user id. It stores the Async returned by
 * AccountSettingsService.getUserPublicInfo, whether it is still pending or already complete.
 * Concurrent and later load calls for the same id therefore share one request. A failed request is
 * logged and evicted, so the next load asks again. Successful results stay in the map with no
 * expiry or size limit.
 */
package jetbrains.datalore.platform.services.accountSettingsService;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import jetbrains.datalore.platform.services.coreModel.UserPublicInfo;
import jetbrains.ocelot.base.async.Async;

public class CachingUserPublicInfoProvider implements UserPublicInfoProvider {
  private static final Logger LOG = Logger.getLogger(CachingUserPublicInfoProvider.class.getName());

  private final AccountSettingsService myAccountSettingsService;
  /**
   * Maps each user id to its latest Async. HashMap allows a null key, so a null userId is cached
   * like any other id.
   */
  private final Map<String, Async<UserPublicInfo>> myMap = new HashMap<>();

  public CachingUserPublicInfoProvider(AccountSettingsService accountSettingsService) {
    myAccountSettingsService = accountSettingsService;
  }

  @Override
  public Async<UserPublicInfo> load(String userId) {
    Async<UserPublicInfo> p = myMap.get(userId);
    // The cached Async is returned even if it is still pending, so callers attach to the request
    // already in flight.
    if (p != null) {
      return p;
    }
    return reload(userId);
  }

  /**
   * This method always sends a new request and replaces any cached entry, even one still pending.
   */
  public Async<UserPublicInfo> reload(String userId) {
    Async<UserPublicInfo> p = myAccountSettingsService.getUserPublicInfo(userId);
    //todo cache ttl, LRU size
    myMap.put(userId, p);
    p.onFailure(th -> {
      LOG.log(Level.WARNING, "Fail to load public info for user " + userId, th);
      // The two-argument remove drops the entry only if it still maps to this Async. A failure of
      // an older request therefore does not evict a newer reload for the same id.
      myMap.remove(userId, p);
    });
    return p;
  }
}
