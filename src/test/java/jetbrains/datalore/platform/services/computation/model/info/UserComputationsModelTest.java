/*
 * Runs two clients against one in-process OT server to check that computation info written through
 * the model on one client is replicated to the other. The owner creates a UserComputations root,
 * adds an info entry for a file and updates it. The reader loads the same root by id and polls
 * until the data arrives, since replication is asynchronous. Then the test checks, across both
 * clients, that a listener registered on the reader hears changes only until its registration is
 * removed, and that removing the info entry empties the reader's list.
 */
package jetbrains.datalore.platform.services.computation.model.info;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

import jetbrains.datalore.platform.services.computation.ComputationId;
import jetbrains.datalore.platform.services.instanceType.InstanceTypeId;
import jetbrains.datalore.platform.services.vfs.shared.model.api.VfsEntityId;
import jetbrains.ocelot.base.registration.Registration;
import jetbrains.ocelot.ot.model.entity.EntityId;
import jetbrains.ocelot.ot.model.protocol.client.OtServerFixture;
import jetbrains.ocelot.ot.model.protocol.client.OtServerFixture.Peer;

public class UserComputationsModelTest {
  private final OtServerFixture myFixture = new OtServerFixture();

  @After
  public void tearDown() {
    // The fixture is a per-instance field, so each test closes the one it was given.
    myFixture.close();
  }

  @Test
  public void computationInfoWrittenOnOneClientIsHeardOnAnother() {
    Peer owner = myFixture.wrapperPeer(ContextUtil.createWrapperContext());
    UserComputations own = owner.call(() -> {
      UserComputations result = new UserComputations(owner.context, new EntityId("ann"));
      owner.context.getEntityContext().getRootEntities().add(result.getEntity());
      return result;
    });
    // Waits for the new root to settle on the owner before the model starts writing into it.
    owner.await(() -> owner.settled(own.getId()));
    VfsEntityId file = new VfsEntityId("ann", "notebook");
    // The model hands its work to the owner's event thread through this scheduler.
    UserComputationsModel model = new UserComputationsModel(own, owner.edt::schedule);
    ComputationInfoModel info = model.addComputationInfo(file);
    info.init("ann");
    info.update(new ComputationId("c1"), new InstanceTypeId("small"));

    Peer reader = myFixture.wrapperPeer(ContextUtil.createWrapperContext());
    UserComputations seen = reader.get(() -> reader.context.<UserComputations>loadRoot(own.getId()));
    // The reader waits for computation c1 to appear before it reads the wrapper, because reading
    // earlier could find nothing.
    reader.await(() -> seen.getWrapper(new ComputationId("c1")) != null);
    ComputationInfoWrapper wrapper = reader.call(() -> seen.getWrapper(file));
    assertEquals(List.of("ann", 1, "small"), reader.call(() -> List.of(wrapper.userId().get(), wrapper.activeUsers().get(), wrapper.instanceType().get().getId())));

    List<String> heard = new CopyOnWriteArrayList<>();
    Registration registration = new UserComputationsModel(seen, reader.edt::schedule).getModel(file).addAgentCreationDataListener(heard::add);
    owner.run(() -> own.getWrapper(file).agentCreationData().set("starting"));
    reader.await(() -> heard.equals(List.of("starting")));
    // The registration is removed on the reader's own thread, so the later "running" value must
    // not reach the listener.
    reader.run(registration::remove);
    owner.run(() -> own.getWrapper(file).agentCreationData().set("running"));
    // The active-user count is written after "running", so once the reader sees 2, the earlier
    // write has had the same path to arrive. The heard list is checked only after that.
    info.setActiveUsers(2);
    reader.await(() -> wrapper.activeUsers().get() == 2);
    assertEquals(List.of("starting"), heard);

    // Removing the entry on the owner must show up on the reader as an empty computations list.
    model.removeComputationInfo(info);
    reader.await(() -> seen.getComputations().isEmpty());
  }
}
