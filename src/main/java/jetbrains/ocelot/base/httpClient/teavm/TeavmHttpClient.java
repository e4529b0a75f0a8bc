package jetbrains.ocelot.base.httpClient.teavm;

import java.util.Map;

import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.async.SimpleAsync;
import jetbrains.ocelot.base.domCore.js.XMLHttpRequest;
import jetbrains.ocelot.base.httpClient.HttpRequest;
import jetbrains.ocelot.base.httpClient.HttpResponse;

import org.teavm.jso.JSBody;

/**
 * Sends requests with the browser's XMLHttpRequest; paths are resolved against the page.
 */
public final class TeavmHttpClient {
  @JSBody(script = "return new XMLHttpRequest();")
  private static native XMLHttpRequest newRequest();

  public Request get(String url) {
    return new Request("GET", url);
  }

  public Request post(String url) {
    return new Request("POST", url);
  }

  public Request delete(String url) {
    return new Request("DELETE", url);
  }

  public Request patch(String url) {
    return new Request("PATCH", url);
  }

  public static final class Request extends HttpRequest<Request> {
    private Request(String method, String url) {
      super(method, url);
    }

    @Override
    public Async<HttpResponse> executeAsyncRaw() {
      SimpleAsync<HttpResponse> result = new SimpleAsync<>();
      XMLHttpRequest xhr = newRequest();
      xhr.open(getMethod(), getUrl());
      for (Map.Entry<String, String> header : getHeaders().entrySet()) {
        xhr.setRequestHeader(header.getKey(), header.getValue());
      }
      xhr.setOnReadyStateChange(() -> {
        if (xhr.getReadyState() != 4) {
          return;
        }
        int status = xhr.getStatus();
        if (status >= 200 && status < 300) {
          result.success(new HttpResponse(status, xhr.getResponseText()));
        } else {
          // Status 0 means the request never got an answer (network error or abort).
          result.failure(new IllegalStateException(getMethod() + " " + getUrl() + " failed with status " + status
              + (status == 0 ? "" : ": " + xhr.getResponseText())));
        }
      });
      if (getBody() == null) {
        xhr.send();
      } else {
        xhr.send(getBody());
      }
      return result;
    }
  }
}
