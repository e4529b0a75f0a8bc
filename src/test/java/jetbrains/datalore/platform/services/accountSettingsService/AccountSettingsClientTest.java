/*
 * Runs the account-settings client against an in-process AccountSettingsServer over a
 * LoopbackSocket. setUp registers the server on an OtRpcService wrapped by recording, which hands
 * each JSON message to myWire so tests can count calls by method name. connect builds a client
 * endpoint and service for a given user on the same socket. result turns an Async into a blocking
 * wait whose value may be a failure object.
 */
package jetbrains.datalore.platform.services.accountSettingsService;

import java.util.List;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import jetbrains.datalore.platform.services.appRpcServiceContainer.AppRpcServiceContainer;
import jetbrains.datalore.platform.services.coreModel.UserPublicInfo;
import jetbrains.datalore.platform.services.coreModel.WorksheetViewType;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.base.json.JsonObject;
import jetbrains.ocelot.ot.model.protocol.service.ServiceEndpointContainer;
import jetbrains.ocelot.ot.transport.socket.LoopbackSocket;
import jetbrains.ocelot.ot.rpc.RpcService;
import jetbrains.ocelot.ot.rpc.client.ClientRpcPersistentContext;
import jetbrains.ocelot.ot.rpc.client.RpcServiceContainer;
import jetbrains.ocelot.ot.rpc.client.RpcServiceContainerImpl;
import jetbrains.ocelot.ot.rpc.client.java.JavaClientRpcPersistentContext;
import jetbrains.ocelot.ot.rpc.otservice.RpcServiceEndpoint;
import jetbrains.ocelot.ot.rpc.server.OtRpcService;
import jetbrains.ocelot.ot.rpc.server.ServerRpcPersistentContext;
import notebookserver.AccountSettingsServer;

import static jetbrains.ocelot.ot.commons.protocol.service.JsonServiceHost.recording;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class AccountSettingsClientTest {
  private final AccountSettingsServer myServer = new AccountSettingsServer();
  /**
   * Messages recorded by the service host. A CopyOnWriteArrayList lets the count be read while
   * appends may still arrive.
   */
  private final List<JsonArray> myWire = new CopyOnWriteArrayList<>();
  private AccountSettingsService myService;
  private LoopbackSocket mySocket;

  @Before
  public void setUp() throws Exception {
    OtRpcService rpcService = new OtRpcService(ServerRpcPersistentContext.newInstance());
    rpcService.register(myServer);
    mySocket = new LoopbackSocket(Collections.singletonList(recording(rpcService, myWire::add)), new JsonObject());
    // The default client is connected as ann.
    myService = connect("ann");
  }

  /**
   * The account settings of a client connected as the user.
   */
  private AccountSettingsService connect(String user) throws Exception {
    ClientRpcPersistentContext context = new JavaClientRpcPersistentContext();
    // Persisters are registered before the endpoint is built so the context can encode the
    // service's types.
    AccountSettingsServicePersisters.register(context);
    RpcServiceEndpoint endpoint = new RpcServiceEndpoint(context);
    endpoint.getServiceContainer().register(AccountSettingsService.class, new AccountSettingsServiceClientImpl());
    ServiceEndpointContainer container = new ServiceEndpointContainer();
    container.addService(endpoint);
    // Blocks until the socket reports the connection for this user.
    LoopbackSocket.await(mySocket.connect(container, user).connected(), true);
    // The local container is empty, so calls resolve through the endpoint's container to the
    // remote server.
    AppRpcServiceContainer services = new AppRpcServiceContainer(new RpcServiceContainerImpl(null, null), endpoint.getServiceContainer());
    return AccountSettingsModule.provideAccountSettingsService(services);
  }

  @After
  public void tearDown() throws InterruptedException {
    mySocket.close();
  }

  /**
   * The value or failure, waited for.
   */
  private static Object result(Async<?> async) throws Exception {
    // Both the value and the failure complete the future, so a failed call returns its exception
    // as the result instead of throwing. Only a wait longer than TIMEOUT_SECONDS throws.
    CompletableFuture<Object> result = new CompletableFuture<>();
    async.onResult(result::complete, result::complete);
    return result.get(LoopbackSocket.TIMEOUT_SECONDS, TimeUnit.SECONDS);
  }

  @Test
  public void reloadFillsUserAndShowsChanges() throws Exception {
    UserViewModel model = AccountSettingsModule.provideUserViewModel(myService);
    result(model.reload());
    // A fresh user reads back with id ann, no emails and the FLAT view type.
    assertEquals("ann", model.getId().get());
    assertTrue(model.emails().isEmpty());
    assertEquals(WorksheetViewType.FLAT, model.worksheetViewType().get());

    // These calls are not waited for, and the model only changes on reload, so its emails stay
    // empty until the next reload.
    myService.setUserName("Ann Smith");
    myService.addNewEmail("ann@example.com");
    myService.setWorksheetViewType(WorksheetViewType.DEFAULT);
    assertTrue(model.emails().isEmpty());
    result(model.reload());
    assertEquals("Ann Smith", model.userName().get());
    assertEquals("ann@example.com", model.emails().get(0).getEmailAddress());
    assertEquals(WorksheetViewType.DEFAULT, model.worksheetViewType().get());
  }

  @Test
  public void publicInfoIsAskedOncePerUserAndAgainAfterFailure() throws Exception {
    // Trace: the first load for ann asks the server and the repeat does not. bob fails while
    // unknown, and that failure is not cached, so after bob connects and sets a name the next load
    // asks again: three getUserPublicInfo messages in all.
    result(myService.setUserName("Ann Lee"));
    UserPublicInfoProvider provider = AccountSettingsModule.provideUserPublicInfoProvider(myService);
    assertEquals("Ann Lee", ((UserPublicInfo) result(provider.load("ann"))).getName());
    result(provider.load("ann"));
    // The failure comes back as the exception object, as result returns it.
    assertTrue(result(provider.load("bob")) instanceof IllegalArgumentException);
    result(connect("bob").setUserName("Bob Ray"));
    assertEquals("Bob Ray", ((UserPublicInfo) result(provider.load("bob"))).getName());
    // Element 3 of each recorded message is compared with the method name.
    assertEquals(3, myWire.stream().filter(message -> message.getString(3).equals("getUserPublicInfo")).count());
  }

  @Test
  public void appContainerPrefersLocalServiceAndRefusesUnknown() {
    // A service registered locally is returned ahead of the remote container; a class registered
    // in neither throws IllegalStateException.
    RpcServiceContainer local = new RpcServiceContainerImpl(null, null);
    AccountSettingsService localService = new AccountSettingsServiceClientImpl();
    local.register(AccountSettingsService.class, localService);
    AppRpcServiceContainer services = new AppRpcServiceContainer(local, new RpcServiceContainerImpl(null, null));
    assertSame(localService, services.getService(AccountSettingsService.class));
    try {
      services.getService(RpcService.class);
      fail();
    } catch (IllegalStateException expected) {
    }
  }
}
