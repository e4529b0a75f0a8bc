/*
 * Static helpers that each build a fresh TeavmHttpClient request per call, set its method, an
 * optional JSON body and optional headers, and return an Async. The raw variants hand back the
 * HttpResponse itself; the variants that take a persister decode the JSON body into a typed
 * result. The four-argument postRequest is the JSON post followed by parse, and Header is the name
 * and value pair that the varargs overloads apply.
 */
package jetbrains.datalore.platform.services.httpUtil;

import jetbrains.datalore.base.json.persister.JsonPersister;
import jetbrains.ocelot.base.async.Async;
import jetbrains.ocelot.base.httpClient.HttpRequest;
import jetbrains.ocelot.base.httpClient.HttpResponse;
import jetbrains.ocelot.base.httpClient.teavm.TeavmHttpClient;
import jetbrains.ocelot.base.json.Json;
import jetbrains.ocelot.base.json.JsonValue;

public final class HttpUtil {
    public static Async<HttpResponse> postRequest(String path) {
        return new TeavmHttpClient()
                .post(path)
                .executeAsyncRaw();
    }

    public static <RequestT> Async<HttpResponse> postRequest(
            String path,
            RequestT data,
            JsonPersister<RequestT> requestPersister
    ) {
        // The body is the persister's JSON rendered to text, sent with a Content-Type header of
        // application/json; the reply stays raw.
        return new TeavmHttpClient()
                .post(path)
                .body(requestPersister.toJson(data).toString())
                .header("Content-Type", "application/json")
                .executeAsyncRaw();
    }

    public static <RequestT, ResponseT> Async<ResponseT> postRequest(
            String path,
            RequestT data,
            JsonPersister<RequestT> requestPersister,
            JsonPersister<ResponseT> responsePersister
    ) {
        // Reuses the three-argument post and turns its response into ResponseT with parse once the
        // Async completes.
        return postRequest(path, data, requestPersister).map(response -> parse(response, responsePersister));
    }

    public static <ResponseT> Async<ResponseT> getRequest(
            String path,
            JsonPersister<ResponseT> persister,
            Header... headers
    ) {
        HttpRequest<?> request = new TeavmHttpClient().get(path);
        // Headers are applied in the order given; with no header arguments the request is sent
        // without any extra headers.
        for (Header header : headers) {
            request.header(header.getName(), header.getValue());
        }
        return request
                .executeAsync(persister);
    }

    public static Async<Void> deleteRequest(String path, Header... headers) {
        HttpRequest<?> request = new TeavmHttpClient()
                .delete(path);
        for (Header header : headers) {
            request.header(header.getName(), header.getValue());
        }
        return request
                .executeAsync();
    }

    public static <ResponseT> Async<ResponseT> deleteRequest(
            String path,
            JsonPersister<ResponseT> persister
    ) {
        // This overload sets no headers, unlike the getRequest and the other deleteRequest.
        return new TeavmHttpClient().delete(path).executeAsync(persister);
    }

    public static Async<HttpResponse> patchRequest(String path) {
        return new TeavmHttpClient()
                .patch(path)
                .executeAsyncRaw();
    }

    /**
     * Reads the whole response text, parses it as JSON and lets the persister build the typed
     * value.
     */
    public static <TypeT> TypeT parse(HttpResponse response, JsonPersister<TypeT> persister) {
        JsonValue json = Json.parse(response.getText());
        return persister.fromJson(json);
    }

    public static Header header(String name, String value) {
        return new Header(name, value);
    }

    private HttpUtil() {
    }

    /**
     * Holds a header name and value fixed at construction; neither is checked for null.
     */
    public static class Header {
        private final String myName;
        private final String myValue;

        public Header(String name, String value) {
            myName = name;
            myValue = value;
        }

        public String getName() {
            return myName;
        }

        public String getValue() {
            return myValue;
        }
    }
}
