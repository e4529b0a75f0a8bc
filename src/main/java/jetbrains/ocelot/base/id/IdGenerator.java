package jetbrains.ocelot.base.id;

import java.security.SecureRandom;

/**
 * Random ids of letters and digits.
 */
public final class IdGenerator {
  private static final String BASE62 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
  private static final int DEFAULT_LENGTH = 22;
  private static final SecureRandom RANDOM = new SecureRandom();

  public static String nextBase62RandomId() {
    return nextBase62RandomId(DEFAULT_LENGTH);
  }

  public static String nextBase62RandomId(int length) {
    StringBuilder result = new StringBuilder(length);
    for (int i = 0; i < length; i++) {
      result.append(BASE62.charAt(RANDOM.nextInt(BASE62.length())));
    }
    return result.toString();
  }

  private IdGenerator() {
  }
}
