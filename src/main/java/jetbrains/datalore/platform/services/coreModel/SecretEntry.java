/*
 * Mutable key/value entry of a secret, with its own id and the owning secret's id. The setters
 * return this, so calls can be chained.
 */
package jetbrains.datalore.platform.services.coreModel;

public final class SecretEntry {
    private String myId;
    private String mySecretId;
    private String myKey;
    private String myValue;

    public SecretEntry() {
        // All four fields start null.
        this(null, null, null, null);
    }

    public SecretEntry(String id, String secretId, String key, String value) {
        myId = id;
        mySecretId = secretId;
        myKey = key;
        myValue = value;
    }

    public SecretEntry(String key, String value) {
        // Leaves the id and the secret id null, to be assigned later through setId and
        // setSecretId.
        this(null, null, key, value);
    }

    public String getKey() {
        return myKey;
    }

    public SecretEntry setKey(String key) {
        this.myKey = key;
        return this;
    }

    public String getValue() {
        return myValue;
    }

    public SecretEntry setValue(String value) {
        this.myValue = value;
        return this;
    }

    public String getId() {
        return myId;
    }

    public SecretEntry setId(String id) {
        this.myId = id;
        return this;
    }

    public String getSecretId() {
        return mySecretId;
    }

    public SecretEntry setSecretId(String secretId) {
        this.mySecretId = secretId;
        return this;
    }
}
