/*
 * Round-trips core model objects through their JSON persisters and checks that values come back as
 * they were, including nulls, quoted text, multi-line text, nested email lists and a contact list
 * built from the single-contact persister.
 */
package jetbrains.datalore.platform.services.coreModel.persister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import jetbrains.datalore.base.json.persister.CollectionPersisters;
import jetbrains.datalore.base.json.persister.JsonPersister;
import jetbrains.datalore.platform.services.coreModel.Contact;
import jetbrains.datalore.platform.services.coreModel.Email;
import jetbrains.datalore.platform.services.coreModel.RepoKey;
import jetbrains.datalore.platform.services.coreModel.User;
import jetbrains.datalore.platform.services.coreModel.UserSettings;
import jetbrains.datalore.platform.services.coreModel.WorksheetViewType;
import org.junit.Test;

public class CoreModelPersistersTest {
  @Test
  public void userWithEmailsRoundTrips() {
    List<Email> emails = Arrays.asList(
        new Email("e1", "a@x.org", "u1", true, true, null, false, false),
        new Email("e2", "b@x.org", "u1", false, false, "open", true, true));
    // The full name contains double quotes, so the round trip also covers escaping in the written
    // JSON.
    User user = new User("u1", "Ann \"A\"", "NL", true, null, true, false, null, "#fff", null, emails);
    String text = UserPersister.INSTANCE.serialize(user);
    User back = UserPersister.INSTANCE.deserialize(text);

    // Serializing the read-back user gives the same text as the first pass, so each field read in
    // is written out again unchanged.
    assertEquals(text, UserPersister.INSTANCE.serialize(back));
    assertEquals("Ann \"A\"", back.getFullName());
    assertNull(back.getEmailSubscriptionEnabled());
    assertFalse(back.getEmailAccessEnabled());
    assertEquals(2, back.getEmails().size());
    // The expected primary address is that of the first email in the list.
    assertEquals("a@x.org", back.findPrimaryEmailAddress());
    Email second = back.getEmails().get(1);
    assertEquals("open", second.getOpenId());
    assertTrue(second.isJetbrains() && second.isBilling() && !second.getIsVerified());
    // A null open id stays null after the round trip instead of turning into some other value.
    assertNull(back.getEmails().get(0).getOpenId());
  }

  @Test
  public void settingsRepoKeyAndContactsRoundTrip() {
    UserSettings settings = UserSettingsPersister.INSTANCE.deserialize(
        UserSettingsPersister.INSTANCE.serialize(new UserSettings("u1", WorksheetViewType.DEFAULT)));
    assertEquals("u1", settings.getUserId());
    assertEquals(WorksheetViewType.DEFAULT, settings.getWorksheetViewType());

    // The key text holds newlines, and equals compares the whole key, so id, user id, name and the
    // multi-line text must all survive.
    RepoKey key = RepoKey.of("git.example", "git", "-----KEY-----\nabc\n").setId(7).setUserId("u1").setName("main");
    RepoKey keyBack = RepoKeyPersister.INSTANCE.deserialize(RepoKeyPersister.INSTANCE.serialize(key));
    assertEquals(key, keyBack);
    // An alias that was never set reads back as null.
    assertNull(keyBack.getAlias());

    // The list persister is built from the per-contact persister, and checking the second element
    // shows that order is kept.
    JsonPersister<List<Contact>> contacts = CollectionPersisters.listJsonPersister(ContactPersister.INSTANCE);
    List<Contact> back = contacts.deserialize(contacts.serialize(Arrays.asList(new Contact("u2", "Bob"), new Contact("u3", "Eve"))));
    assertEquals(2, back.size());
    assertEquals("u3", back.get(1).getUserId());
    assertEquals("Eve", back.get(1).getName());
  }
}
