/*
 * Serializable, mutable key record. It holds an owner user id, a name, an alias, a host, a user, a
 * public/private key pair and a numeric type code. Instances come from the all-fields constructor,
 * the copy constructor, the of factory, or the empty constructor plus setters that return this.
 * The type is stored as an int, and the Type overload of setType converts an enum constant to its
 * ordinal. Equality and hashing cover every field except the alias, and toString leaves out both
 * key strings.
 */
package jetbrains.datalore.platform.services.coreModel;

import java.io.Serializable;
import java.util.Objects;

public class RepoKey implements Serializable {

    private int myId;
    private String myUserId;
    private String myName;
    private String myAlias;
    private String myHost;
    private String myUser;
    private String myPublicKey;
    private String myPrivateKey;
    /**
     * Holds either a Type ordinal or any raw int passed to setType(int); nothing checks it against
     * Type. The default 0 is the ordinal of SSH.
     */
    private int myType;

    public enum Type { SSH }

    public RepoKey() { }

    /**
     * There is no alias parameter, so the alias stays null on this path.
     */
    public RepoKey(
            int id,
            String userId,
            String name,
            String host,
            String user,
            String publicKey,
            String privateKey,
            int type) {
        myId = id;
        myUserId = userId;
        myName = name;
        myHost = host;
        myUser = user;
        myPublicKey = publicKey;
        myPrivateKey = privateKey;
        myType = type;
    }

    /**
     * Copy constructor.
     */
    public RepoKey(RepoKey other) {
        // Host, user and keys are read through getters and the rest directly. The getters return
        // the same fields, so the copy matches other in every field.
        this(other.myId, other.myUserId, other.myName, other.getHost(), other.getUser(), other.getPublicKey(), other.getPrivateKey(), other.myType);
        // Set separately because the delegated constructor has no alias parameter. Without this
        // line the copy would lose its alias.
        myAlias = other.myAlias;
    }

    /**
     * Builds a key with only host, user and private key set. The id and type stay 0, and the other
     * strings stay null.
     */
    public static RepoKey of(String host, String user, String privateKey) {
        return new RepoKey()
                .setHost(host)
                .setUser(user)
                .setPrivateKey(privateKey);
    }

    public int getId() {
        return myId;
    }

    public RepoKey setId(int id) {
        this.myId = id;
        return this;
    }

    public String getUserId() {
        return myUserId;
    }

    public RepoKey setUserId(String userId) {
        this.myUserId = userId;
        return this;
    }

    public String getName() {
        return myName;
    }

    public RepoKey setName(String name) {
        this.myName = name;
        return this;
    }

    public String getAlias() {
        return myAlias;
    }

    public RepoKey setAlias(String alias) {
        myAlias = alias;
        return this;
    }

    public String getHost() {
        return myHost;
    }

    public RepoKey setHost(String host) {
        this.myHost = host;
        return this;
    }

    public String getUser() {
        return myUser;
    }

    public RepoKey setUser(String user) {
        this.myUser = user;
        return this;
    }

    public String getPublicKey() {
        return myPublicKey;
    }

    public RepoKey setPublicKey(String publicKey) {
        this.myPublicKey = publicKey;
        return this;
    }

    public String getPrivateKey() {
        return myPrivateKey;
    }

    public RepoKey setPrivateKey(String key) {
        this.myPrivateKey = key;
        return this;
    }

    public int getType() {
        return myType;
    }

    public RepoKey setType(int type) {
        this.myType = type;
        return this;
    }

    public RepoKey setType(Type type) {
        // Stores ordinal(), so reordering or inserting constants in Type changes the stored
        // number. SSH maps to 0 only while it is the first constant.
        myType = type.ordinal();
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RepoKey repoKey = (RepoKey) o;
        // The int fields are boxed for Objects.equals. myAlias is not compared, so two keys that
        // differ only in alias are equal.
        return Objects.equals(myId, repoKey.myId) &&
                Objects.equals(myUserId, repoKey.myUserId) &&
                Objects.equals(myName, repoKey.myName) &&
                Objects.equals(myHost, repoKey.myHost) &&
                Objects.equals(myUser, repoKey.myUser) &&
                Objects.equals(myPublicKey, repoKey.myPublicKey) &&
                Objects.equals(myPrivateKey, repoKey.myPrivateKey) &&
                Objects.equals(myType, repoKey.myType);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, which keeps the two consistent.
        return Objects.hash(myId, myUserId, myName, myHost, myUser, myPublicKey, myPrivateKey, myType);
    }

    @Override
    public String toString() {
        // Leaves out both key strings, so the printed form shows no key material.
        return "{" +
                "myId=" + myId +
                ", myUserId='" + myUserId + '\'' +
                ", myName='" + myName + '\'' +
                ", myAlias='" + myAlias + '\'' +
                ", myHost='" + myHost + '\'' +
                ", myUser='" + myUser + '\'' +
                ", myType=" + myType +
                '}';
    }
}
