package jetbrains.ocelot.base.httpClient;

import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.datalore.base.json.persister.JsonPersister;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.json.Json;

/**
 * An HTTP request being built: headers and body are set in place, then one of the execute methods
 * sends it. A status outside 200..299, or no answer at all, fails the result.
 */
public abstract class HttpRequest<RequestT extends HttpRequest<RequestT>> {
  private final String myMethod;
  private final String myUrl;
  private final Map<String, String> myHeaders = new LinkedHashMap<>();
  private String myBody;

  protected HttpRequest(String method, String url) {
    myMethod = method;
    myUrl = url;
  }

  @SuppressWarnings("unchecked")
  public RequestT header(String name, String value) {
    myHeaders.put(name, value);
    return (RequestT) this;
  }

  @SuppressWarnings("unchecked")
  public RequestT body(String body) {
    myBody = body;
    return (RequestT) this;
  }

  protected String getMethod() {
    return myMethod;
  }

  protected String getUrl() {
    return myUrl;
  }

  protected Map<String, String> getHeaders() {
    return myHeaders;
  }

  /**
   * Null when the request has no body.
   */
  protected String getBody() {
    return myBody;
  }

  public abstract Async<HttpResponse> executeAsyncRaw();

  /**
   * Completes with null; the body is ignored.
   */
  public Async<Void> executeAsync() {
    return executeAsyncRaw().map(response -> null);
  }

  public <T> Async<T> executeAsync(JsonPersister<T> persister) {
    return executeAsyncRaw().map(response -> persister.fromJson(Json.parse(response.getText())));
  }
}
