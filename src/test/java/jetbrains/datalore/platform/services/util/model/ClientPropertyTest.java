/*
 * Checks that a ClientProperty outside a browser starts with its default value and then returns
 * whatever was last set.
 */
package jetbrains.datalore.platform.services.util.model;

import static org.junit.Assert.assertEquals;

import jetbrains.datalore.base.json.persister.JsonPersisters;
import jetbrains.datalore.base.json.persister.PersistenceId;

import org.junit.Test;

public class ClientPropertyTest {
  @Test
  public void keepsTheValueInMemoryOutsideABrowser() {
    ClientProperty<String> property = new ClientProperty<>(new PersistenceId("name"), JsonPersisters.STRING, "first");
    assertEquals("first", property.get());
    property.set("second");
    assertEquals("second", property.get());
  }
}
