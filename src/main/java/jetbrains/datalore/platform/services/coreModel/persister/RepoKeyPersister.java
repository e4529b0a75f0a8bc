/*
 * Converts a RepoKey to and from JSON text through a JsonObject holding nine named keys, two of
 * them integers and the rest strings. The String methods from Persister wrap the object-level
 * ones: serialize builds the object with serializeObj and prints it, and deserialize parses the
 * text and hands the object to deserialize(JsonObject).
 */
package jetbrains.datalore.platform.services.coreModel.persister;

import jetbrains.datalore.platform.services.coreModel.RepoKey;
import jetbrains.ocelot.base.json.Json;
import jetbrains.ocelot.base.json.JsonObject;
import jetbrains.ocelot.base.persister.Persister;

public class RepoKeyPersister implements Persister<RepoKey> {
    public static final Persister<RepoKey> INSTANCE = new RepoKeyPersister();

    /**
     * Private, so INSTANCE is the only instance.
     */
    private RepoKeyPersister() {
    }

    public RepoKey deserialize(JsonObject jsonObj) {
        RepoKey repoKey = new RepoKey();
        // The keys read here must match those written in serializeObj; id and type use getInt, and
        // the other seven use getString.
        repoKey.setId(jsonObj.getInt("id"));
        repoKey.setUserId(jsonObj.getString("userId"));
        repoKey.setName(jsonObj.getString("name"));
        repoKey.setAlias(jsonObj.getString("alias"));
        repoKey.setHost(jsonObj.getString("host"));
        repoKey.setUser(jsonObj.getString("user"));
        repoKey.setPublicKey(jsonObj.getString("publicKey"));
        repoKey.setPrivateKey(jsonObj.getString("privateKey"));
        repoKey.setType(jsonObj.getInt("type"));
        return repoKey;
    }

    @Override
    public RepoKey deserialize(String source) {
        // Text whose top-level value is not an object fails this cast with ClassCastException.
        JsonObject jsonObj = (JsonObject) Json.parse(source);
        return deserialize(jsonObj);
    }

    JsonObject serializeObj(RepoKey repoKey) {
        JsonObject jsonObj = new JsonObject();
        jsonObj.put("id", repoKey.getId());
        jsonObj.put("userId", repoKey.getUserId());
        jsonObj.put("name", repoKey.getName());
        jsonObj.put("alias", repoKey.getAlias());
        jsonObj.put("host", repoKey.getHost());
        jsonObj.put("user", repoKey.getUser());
        jsonObj.put("publicKey", repoKey.getPublicKey());
        jsonObj.put("privateKey", repoKey.getPrivateKey());
        jsonObj.put("type", repoKey.getType());
        return jsonObj;
    }

    @Override
    public String serialize(RepoKey repoKey) {
        return serializeObj(repoKey).toString();
    }
}
