/*
 * Mutable named secret with an owner id, a kind, a description and a list of key/value entries.
 * Each constructor path starts with an empty entry list. setEntries replaces the list with a fresh
 * copy, and getEntries exposes the live list for direct edits. deepCopy clones both the secret and
 * each of its entries.
 */
package jetbrains.datalore.platform.services.coreModel;

import java.util.ArrayList;
import java.util.List;

public final class Secret {

    private String myId;
    private String myOwnerId;
    private String myName;
    private String myKind;
    private String myDescription;
    private List<SecretEntry> myEntries;

    public Secret() {
        // Defaults every string field to empty rather than null.
        this("", "", "", "", "");
    }

    public Secret(String id, String ownerId, String name, String kind, String description) {
        this.myId = id;
        this.myOwnerId = ownerId;
        this.myName = name;
        this.myKind = kind;
        this.myDescription = description;
        this.myEntries = new ArrayList<>();
    }

    /**
     * Returns the internal list, so a caller that adds or removes entries changes this secret.
     */
    public List<SecretEntry> getEntries() {
        return myEntries;
    }

    public Secret setEntries(List<SecretEntry> entries) {
        // Copies the given list, so later changes to the caller's list do not reach this secret.
        // The entry objects themselves are shared, and a null argument throws.
        this.myEntries = new ArrayList<>(entries);
        return this;
    }

    public String getId() {
        return myId;
    }

    public Secret setId(String id) {
        this.myId = id;
        return this;
    }

    public String getOwnerId() {
        return myOwnerId;
    }

    public Secret setOwnerId(String ownerId) {
        this.myOwnerId = ownerId;
        return this;
    }

    public String getDescription() {
        return myDescription;
    }

    public Secret setDescription(String description) {
        this.myDescription = description;
        return this;
    }

    public String getName() {
        return myName;
    }

    public Secret setName(String name) {
        this.myName = name;
        return this;
    }

    public String getKind() {
        return myKind;
    }

    /**
     * Returns void, unlike the other setters, so it cannot be chained.
     */
    public void setKind(String kind) {
        this.myKind = kind;
    }

    public Secret deepCopy() {
        Secret result = new Secret(myId, myOwnerId, myName, myKind, myDescription);
        for (SecretEntry entry : this.myEntries) {
            // Building new SecretEntry objects means that editing the copy's entries leaves the
            // original's entries untouched.
            result.getEntries().add(new SecretEntry(entry.getId(), entry.getSecretId(), entry.getKey(), entry.getValue()));
        }
        return result;
    }

}
