/*
 * Mutable description of a datasource connection: id, title, URL, username and password. Each
 * setter returns this, so values can be chained in one expression. Equality and hashing use all
 * five fields. Changing any field after an instance has been put into a hash-based collection
 * therefore leaves it filed under its old hash.
 */
package jetbrains.datalore.platform.services.coreModel;

import java.util.Objects;

public final class DatasourceConnection {
    private String myId;
    private String myTitle;
    private String myUrl;
    private String myUsername;
    private String myPassword;

    public String getId() {
        return myId;
    }

    /**
     * The annotation only silences an IDE inspection about callers ignoring the returned this. It
     * has no runtime effect, and the same holds for the other setters.
     */
    @SuppressWarnings("UnusedReturnValue")
    public DatasourceConnection setId(String id) {
        myId = id;
        return this;
    }

    public String getTitle() {
        return myTitle;
    }

    @SuppressWarnings("UnusedReturnValue")
    public DatasourceConnection setTitle(String title) {
        myTitle = title;
        return this;
    }

    public String getUrl() {
        return myUrl;
    }

    @SuppressWarnings("UnusedReturnValue")
    public DatasourceConnection setUrl(String url) {
        myUrl = url;
        return this;
    }

    public String getUsername() {
        return myUsername;
    }

    @SuppressWarnings("UnusedReturnValue")
    public DatasourceConnection setUsername(String username) {
        myUsername = username;
        return this;
    }

    public String getPassword() {
        return myPassword;
    }

    @SuppressWarnings("UnusedReturnValue")
    public DatasourceConnection setPassword(String password) {
        myPassword = password;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison rejects null and every other type. Because the class is final,
        // no subclass case can arise.
        if (o == null || getClass() != o.getClass()) return false;
        DatasourceConnection that = (DatasourceConnection) o;
        // Objects.equals treats two nulls as equal, so two connections with every field unset
        // compare equal.
        return Objects.equals(myId, that.myId) &&
                Objects.equals(myTitle, that.myTitle) &&
                Objects.equals(myUrl, that.myUrl) &&
                Objects.equals(myUsername, that.myUsername) &&
                Objects.equals(myPassword, that.myPassword);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, which keeps hashCode consistent with
        // equals.
        return Objects.hash(myId, myTitle, myUrl, myUsername, myPassword);
    }
}
