package jetbrains.datalore.platform.services.accountSettingsService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import jetbrains.datalore.platform.services.appRpcServiceContainer.AppRpcServiceContainer;
import jetbrains.datalore.platform.services.coreModel.Email;
import jetbrains.datalore.platform.services.coreModel.User;
import jetbrains.datalore.platform.services.coreModel.UserPublicInfo;
import jetbrains.datalore.platform.services.coreModel.WorksheetViewType;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.function.Value;
import jetbrains.ocelot.base.json.JsonArray;
import jetbrains.ocelot.ot.commons.protocol.ConnectionData;
import jetbrains.ocelot.ot.commons.protocol.ConnectionId;
import jetbrains.ocelot.ot.commons.protocol.Credentials;
import jetbrains.ocelot.ot.rpc.RpcService;
import jetbrains.ocelot.ot.rpc.client.ClientRpcPersistentContext;
import jetbrains.ocelot.ot.rpc.client.RpcServiceContainer;
import jetbrains.ocelot.ot.rpc.client.RpcServiceContainerImpl;
import jetbrains.ocelot.ot.rpc.client.java.JavaClientRpcPersistentContext;
import jetbrains.ocelot.ot.rpc.otservice.RpcServiceEndpoint;
import jetbrains.ocelot.ot.rpc.server.OtRpcService;
import jetbrains.ocelot.ot.rpc.server.ServerRpcPersistentContext;
import notebookserver.AccountSettingsServer;

import static jetbrains.ocelot.ot.commons.protocol.service.JsonServiceHost.join;
import static jetbrains.ocelot.ot.commons.protocol.service.JsonServiceHost.openClient;
import static jetbrains.ocelot.ot.commons.protocol.service.JsonServiceHost.openServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class AccountSettingsClientTest {
  private final AccountSettingsServer myServer = new AccountSettingsServer();
  private final List<JsonArray> myWire = new ArrayList<>();
  private AccountSettingsService myService;

  @Before
  public void setUp() {
    myServer.addUser(user("ann", "Ann Lee"));
    OtRpcService rpcService = new OtRpcService(ServerRpcPersistentContext.newInstance());
    rpcService.register(myServer);

    ClientRpcPersistentContext context = new JavaClientRpcPersistentContext();
    AccountSettingsServicePersisters.register(context);
    RpcServiceEndpoint endpoint = new RpcServiceEndpoint(context);
    endpoint.getServiceContainer().register(AccountSettingsService.class, new AccountSettingsServiceClientImpl());
    join(openClient(endpoint), openServer(rpcService, new ConnectionData(new ConnectionId("c"), new Credentials("ann"))), myWire::add);
    AppRpcServiceContainer services = new AppRpcServiceContainer(new RpcServiceContainerImpl(null, null), endpoint.getServiceContainer());
    myService = AccountSettingsModule.provideAccountSettingsService(services);
  }

  private static User user(String id, String name) {
    User user = new User(id);
    user.setFullName(name);
    user.setCountry("NL");
    user.getEmails().add(new Email(id + "-mail", id + "@example.com", id, true, true, null, false, false));
    return user;
  }

  private static Object result(Async<?> async) {
    Value<Object> result = new Value<>();
    async.onResult(result::set, result::set);
    return result.get();
  }

  @Test
  public void reloadFillsUserAndShowsChanges() {
    UserViewModel model = AccountSettingsModule.provideUserViewModel(myService);
    assertEquals("ann", model.getId().get());
    assertEquals("Ann Lee", model.userName().get());
    assertEquals("ann@example.com", model.emails().get(0).getEmailAddress());
    assertEquals(WorksheetViewType.FLAT, model.worksheetViewType().get());

    myService.setUserName("Ann Smith");
    myService.setWorksheetViewType(WorksheetViewType.DEFAULT);
    assertEquals("Ann Lee", model.userName().get());
    model.reload();
    assertEquals("Ann Smith", model.userName().get());
    assertEquals(WorksheetViewType.DEFAULT, model.worksheetViewType().get());
  }

  @Test
  public void publicInfoIsAskedOncePerUserAndAgainAfterFailure() {
    UserPublicInfoProvider provider = AccountSettingsModule.provideUserPublicInfoProvider(myService);
    assertEquals("Ann Lee", ((UserPublicInfo) result(provider.load("ann"))).getName());
    provider.load("ann");
    assertTrue(result(provider.load("bob")) instanceof IllegalArgumentException);
    myServer.addUser(user("bob", "Bob Ray"));
    assertEquals("Bob Ray", ((UserPublicInfo) result(provider.load("bob"))).getName());
    assertEquals(3, myWire.stream().filter(message -> message.getString(3).equals("getUserPublicInfo")).count());
  }

  @Test
  public void appContainerPrefersLocalServiceAndRefusesUnknown() {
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
