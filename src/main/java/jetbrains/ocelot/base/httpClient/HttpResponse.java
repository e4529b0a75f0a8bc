package jetbrains.ocelot.base.httpClient;

/**
 * A finished HTTP exchange: the status code and the body text.
 */
public final class HttpResponse {
  private final int myStatus;
  private final String myText;

  public HttpResponse(int status, String text) {
    myStatus = status;
    myText = text;
  }

  public int getStatus() {
    return myStatus;
  }

  public String getText() {
    return myText;
  }
}
