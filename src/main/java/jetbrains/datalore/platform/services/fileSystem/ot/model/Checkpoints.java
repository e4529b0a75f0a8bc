/*
 * Checkpoints holds an unordered multi-role set of Checkpoint children under the CHECKPOINTS child
 * id. Each add builds a new Checkpoint in this wrapper's own context and puts it into that set.
 * The three-argument add stamps the current local time before delegating to the four-argument one.
 */
package jetbrains.datalore.platform.services.fileSystem.ot.model;

import java.text.SimpleDateFormat;
import java.util.Date;

import jetbrains.ocelot.base.observable.collections.set.ObservableSet;
import jetbrains.ocelot.ot.model.RoleId;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityChildId;
import jetbrains.ocelot.ot.model.entity.EntityConceptId;
import jetbrains.ocelot.ot.model.wrapper.EntityWrapper;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

public class Checkpoints extends EntityWrapper<Content> {
    public static final EntityConceptId CONCEPT_ID = new EntityConceptId("-7RLQdeZEw.BvxJVHl5XXP", "Checkpoints");

    /**
     * Declared with RoleId.MULTI, so one Checkpoints entity can own any number of Checkpoint
     * children.
     */
    public static final EntityChildId CHECKPOINTS = new EntityChildId("HsfXJjOsyXi.H71UZGPWIf7", "Checkpoints.points", RoleId.MULTI);

    private final ObservableSet<Checkpoint> myPoints = getChildren(CHECKPOINTS);

    public Checkpoints(WrapperContext ctx, EntityConceptId conceptId) {
        super(ctx, conceptId);
    }

    public Checkpoints(WrapperContext ctx, Entity entity) {
        super(ctx, entity);
    }

    public Checkpoints(WrapperContext ctx) {
        this(ctx, CONCEPT_ID);
    }

    public void add(int documentVersion, String userId, String message, String timestamp) {
        // getContext() is passed on so the new point is created in the same wrapper context as its
        // container.
        Checkpoint newPoint = new Checkpoint(getContext(), documentVersion, userId, message, timestamp);
        myPoints.add(newPoint);
    }

    public void add(int documentVersion, String userId, String message) {
        // Uses a fresh formatter on each call, with minute precision: a time of 14:05 gives a
        // string ending in "1405", so two checkpoints added in the same minute share a timestamp.
        add(documentVersion, userId, message, new SimpleDateFormat("yyMMddHHmm").format(new Date()));
    }

    public ObservableSet<Checkpoint> points() {
        return myPoints;
    }
}
