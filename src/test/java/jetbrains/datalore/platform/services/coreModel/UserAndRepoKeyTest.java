/*
 * Checks that 5000 new users draw their avatar colours from a set of exactly 43 distinct values,
 * and that the copy constructor of a repository key keeps its alias.
 */
package jetbrains.datalore.platform.services.coreModel;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class UserAndRepoKeyTest {
  @Test
  public void newUsersGetEveryPresetColour() {
    Set<String> colours = new HashSet<>();
    for (int i = 0; i < 5000; i++) {
      colours.add(new User().getAvatarColor());
    }
    assertEquals(43, colours.size());
  }

  @Test
  public void copiedKeyKeepsItsAlias() {
    RepoKey key = RepoKey.of("git.example", "git", "KEY").setAlias("work");
    assertEquals("work", new RepoKey(key).getAlias());
  }
}
