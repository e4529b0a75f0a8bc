package jetbrains.datalore.notebook.common.blob;

/**
 * Where a blob is stored.
 */
public final class BlobPath {
  private final String myPath;

  /**
   * The path string is kept as given; its form is not checked.
   */
  public BlobPath(String path) {
    myPath = path;
  }

  public String getPath() {
    return myPath;
  }
}
