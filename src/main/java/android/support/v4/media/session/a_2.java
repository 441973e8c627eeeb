package android.support.v4.media.session;

/**
 * String helpers.
 */
public final class a_2 {
  public static String z(String first, String second) {
    return first + second;
  }
}
