/*
 * Converts AccessDeniedException to and from text. Because the exception holds no state,
 * serialization carries no data, and deserialization ignores its input and builds a new instance.
 */
package jetbrains.datalore.platform.services.vfs.shared;

import jetbrains.ocelot.base.persister.Persister;

public class AccessDeniedExceptionPersister implements Persister<AccessDeniedException> {
    @Override
    public AccessDeniedException deserialize(String s) {
        return new AccessDeniedException();
    }

    @Override
    public String serialize(AccessDeniedException accessDeniedException) {
        return "";
    }
}
