package jetbrains.datalore.notebook.common.blob;

/**
 * Stored binary content, such as an image a cell has output.
 */
public final class Blob {
  private final byte[] myData;

  /**
   * The array is kept as given, not copied, so later changes to it show through getData.
   */
  public Blob(byte[] data) {
    myData = data;
  }

  public byte[] getData() {
    return myData;
  }
}
