/*
 * Content is the abstract base for entity wrappers that can own one Checkpoints child under a
 * single-role child id. That child is exposed as a property, so callers read or replace it through
 * checkpoints().
 */
package jetbrains.datalore.platform.services.fileSystem.ot.model;

import java.util.EnumSet;

import jetbrains.ocelot.base.observable.property.Property;
import jetbrains.ocelot.ot.model.RoleIdFlag;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityChildId;
import jetbrains.ocelot.ot.model.wrapper.EntityWrapper;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

public abstract class Content extends EntityWrapper<EntityWrapper<?>> {
    public static final EntityChildId CHECKPOINTS = new EntityChildId(
        "HVs_bVdKjDY.DzapJSuuHp6", "DataloreContent.checkpoints", EnumSet.of(RoleIdFlag.SINGLE)
    );
    /**
     * Initialised after super(ctx, entity) returns, which binds the property to this wrapper's
     * CHECKPOINTS child role.
     */
    private final Property<Checkpoints> myCheckpoints = getChild(CHECKPOINTS);

    protected Content(WrapperContext ctx, Entity entity) {
        super(ctx, entity);
    }

    /**
     * Final, so subclasses share this one accessor and cannot swap in another property.
     */
    public final Property<Checkpoints> checkpoints() {
        return myCheckpoints;
    }
}
