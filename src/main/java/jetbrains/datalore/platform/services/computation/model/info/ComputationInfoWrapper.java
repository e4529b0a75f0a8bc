/*
 * Entity wrapper for one computation entry, exposing its fields as observable properties: user id,
 * computation id, file id, active user count, agent creation data, instance type and a running
 * flag. Each property comes from the base wrapper's getProperty, keyed by a fixed EntityPropertyId
 * and paired with a persister for its value type. UserComputations keeps these wrappers as
 * children and finds them by computation id or file id. The factory in ContextUtil builds one
 * whenever an entity's concept id equals CONCEPT_ID.
 */
package jetbrains.datalore.platform.services.computation.model.info;

import jetbrains.datalore.platform.services.computation.ComputationId;
import jetbrains.datalore.platform.services.computation.ComputationIdPersister;
import jetbrains.datalore.platform.services.instanceType.InstanceTypeId;
import jetbrains.datalore.platform.services.instanceType.persistence.InstanceTypeIdPersister;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityId;
import jetbrains.datalore.platform.services.vfs.shared.model.api.persisters.VfsEntityIdPersister;
import jetbrains.ocelot.base.observable.property.Property;
import jetbrains.ocelot.base.persister.Persisters;
import jetbrains.ocelot.ot.model.entity.Entity;
import jetbrains.ocelot.ot.model.entity.EntityConceptId;
import jetbrains.ocelot.ot.model.entity.EntityPropertyId;
import jetbrains.ocelot.ot.model.wrapper.EntityWrapper;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

public class ComputationInfoWrapper extends EntityWrapper<UserComputations> {
  /**
   * Entities are matched against CONCEPT_ID by equals, both in the constructor below and in
   * ContextUtil, so existing entities depend on this id keeping its value.
   */
  public static final EntityConceptId CONCEPT_ID = new EntityConceptId("DuFWD6ogpVKJMZ37gTXiHl", "ComputationInfoWrapper");
  public static final EntityPropertyId USER_ID = new EntityPropertyId("S5Cfq4YAg4YBJ5lzC0PgaB", "computationInfoWrapper.userId");
  public static final EntityPropertyId COMPUTATION_ID = new EntityPropertyId("PYjdfzvXKQlJp3UmNUzpVN", "computationInfoWrapper.computationId");
  public static final EntityPropertyId ACTIVE_USERS = new EntityPropertyId("AupI1cLOYorjSC9dSVLZwA", "computationInfoWrapper.activeUsers");
  /**
   * The readable name ends in agentStatus, while the property is exposed as agentCreationData and
   * read by listeners in UserComputationsModel.
   */
  public static final EntityPropertyId AGENT_CREATION_DATA = new EntityPropertyId("muBpyEqNAejokC5N9Pf76g", "computationInfoWrapper.agentStatus");
  public static final EntityPropertyId INSTANCE_TYPE = new EntityPropertyId("JZIi4X0EK0w0qxcJAoym7F", "computationInfoWrapper.instanceType");
  public static final EntityPropertyId AGENT_RUNNING = new EntityPropertyId("9VXycRjLKahybMWZtGVK2z", "computationInfoWrapper.agentRunning");
  public static final EntityPropertyId FILE_ID = new EntityPropertyId("Agz6gvSwxDUVdq3u7Cgep5", "computationInfoWrapper.fileId");
  /**
   * These initializers run after the super constructor returns, so getProperty is called on an
   * already set-up wrapper; each property object is made once and handed out by its accessor.
   */
  private final Property<String> userId = this.getProperty(USER_ID, Persisters.stringPersister());
  private final Property<ComputationId> computationId = this.getProperty(COMPUTATION_ID, ComputationIdPersister.INSTANCE);
  private final Property<VfsEntityId> myFileId = this.getProperty(FILE_ID, VfsEntityIdPersister.INSTANCE);
  private final Property<Integer> activeUsers = this.getProperty(ACTIVE_USERS, Persisters.intPersister());
  private final Property<String> agentCreationData = this.getProperty(AGENT_CREATION_DATA, Persisters.stringPersister());
  private final Property<InstanceTypeId> instanceType = this.getProperty(INSTANCE_TYPE, InstanceTypeIdPersister.INSTANCE);
  private final Property<Boolean> agentRunning = this.getProperty(AGENT_RUNNING, Persisters.booleanPersister());

  /**
   * Creates a wrapper of this concept from the context alone; UserComputationsModel uses this form
   * and then adds the wrapper to a UserComputations.
   */
  public ComputationInfoWrapper(WrapperContext ctx) {
    super(ctx, CONCEPT_ID);
  }

  /**
   * Wraps an existing entity and rejects one whose concept id differs, so a wrapper of the wrong
   * kind cannot be made; the check runs after the super constructor and the property initializers.
   */
  public ComputationInfoWrapper(WrapperContext ctx, Entity entity) {
    super(ctx, entity);
    if (!entity.getConceptId().equals(CONCEPT_ID)) {
      throw new IllegalArgumentException();
    }
  }

  public Property<String> userId() {
    return this.userId;
  }

  public Property<ComputationId> computationId() {
    return this.computationId;
  }
  
  public Property<VfsEntityId> fileId() {
    return myFileId;
  }

  public Property<Integer> activeUsers() {
    return this.activeUsers;
  }

  public Property<String> agentCreationData() {
    return this.agentCreationData;
  }

  public Property<InstanceTypeId> instanceType() {
    return this.instanceType;
  }
  
  public Property<Boolean> agentRunning() {
    return this.agentRunning;
  }
}
