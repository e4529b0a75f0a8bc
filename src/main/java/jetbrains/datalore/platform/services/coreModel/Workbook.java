/*
 * Workbook identity made of an id and a random token that the public constructor generates. Both
 * fields change only through private members, so code in other classes cannot alter them after
 * construction. Equality and hashing depend on both the id and the token.
 */
package jetbrains.datalore.platform.services.coreModel;

import java.util.Objects;

import jetbrains.ocelot.base.id.IdGenerator;

public class Workbook {
    private String myId;
    private String myToken;

    /**
     * Leaves both fields null. Because it is private, it can be reached only from within this
     * class or through reflection.
     */
    private Workbook() {
    }

    public Workbook(String id) {
        // Each call pairs the id with a new random base62 token. As a result, two Workbooks built
        // from the same id normally differ in token and are not equal.
        this(id, IdGenerator.nextBase62RandomId());
    }

    private Workbook(String id, String token) {
        myId = id;
        myToken = token;
    }

    public String getId() {
        return myId;
    }

    public String getToken() {
        return myToken;
    }

    private void setId(String id) {
        myId = id;
    }

    private void setToken(String token) {
        myToken = token;
    }

    @Override
    public String toString() {
        return "Workbook{" +
                "myId='" + myId + '\'' +
                ", myToken='" + myToken + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Workbook workbook = (Workbook) o;
        // Compares both the id and the token, so matching ids alone do not make two workbooks
        // equal.
        return Objects.equals(getId(), workbook.getId()) &&
                Objects.equals(getToken(), workbook.getToken());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), getToken());
    }
}
