package jetbrains.datalore.notebook.common.blob;

import java.util.Base64;

/**
 * The text form of a blob: its bytes in Base64.
 */
public final class BlobUtil {
  public static Blob stringToBlob(String text) {
    // Text that is not valid Base64 makes decode throw IllegalArgumentException.
    return new Blob(Base64.getDecoder().decode(text));
  }

  public static String blobToString(Blob blob) {
    // Bytes 1, 2, 3 give "AQID"; stringToBlob turns that text back into those bytes.
    return Base64.getEncoder().encodeToString(blob.getData());
  }

  private BlobUtil() {
  }
}
