/*
 * Checks that AppProperties reads values through the provider set on it and turns them into
 * booleans with or without a default, and that AppFlags keeps the values it read even after the
 * provider is removed.
 */
package jetbrains.datalore.platform.services.flags;

import java.util.HashMap;
import java.util.Map;

import jetbrains.datalore.platform.services.props.AppProperties;
import jetbrains.ocelot.base.registration.Registration;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AppFlagsTest {
  @Test
  public void flagsAreReadFromTheProviderSetBeforeTheyLoad() {
    Map<String, String> values = new HashMap<>();
    values.put(PlatformFlags.ENABLE_DEV_MODE, "TRUE");
    // Upper-case "TRUE" must count as true while "yes" must count as false, as the DEV_MODE and
    // DEBUG checks below show.
    values.put(PlatformFlags.ENABLE_DEBUG, "yes");
    values.put(PlatformFlags.ENABLE_SHARE_BY_LINK, "true");
    values.put("off", "false");
    AppProperties properties = AppProperties.getInstance();
    Registration registration = properties.setProvider(values::get);

    assertTrue(properties.hasWithDefaultTrue("absent"));
    assertFalse(properties.hasWithDefaultFalse("absent"));
    assertFalse(properties.has("absent"));
    assertFalse(properties.hasWithDefaultTrue("off"));
    // AppFlags is first touched here, after the provider has been set.
    assertTrue(AppFlags.DEV_MODE);
    assertFalse(AppFlags.DEBUG);
    assertTrue(AppFlags.ENABLE_SHARE_BY_LINK);

    // removing the provider empties the properties, but the flags were read once
    registration.remove();
    assertFalse(properties.has(PlatformFlags.ENABLE_DEV_MODE));
    assertTrue(AppFlags.DEV_MODE);
  }
}
