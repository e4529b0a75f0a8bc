/*
 * A meta id persister for role ids that fixes the flag enum to RoleIdFlag, leaving only createId
 * to subclasses.
 */
package jetbrains.ocelot.ot.model.ot.persistence.id;

import jetbrains.ocelot.ot.model.RoleId;
import jetbrains.ocelot.ot.model.RoleIdFlag;

public abstract class RoleIdPersister<IdT extends RoleId> extends MetaIdPersister<RoleIdFlag, IdT> {
    @Override
    protected Class<RoleIdFlag> flagClass() {
        return RoleIdFlag.class;
    }
}
