package textutil;

/**
 * The app's test for text: null, empty and blank strings have none.
 */
public final class StringChecks {

  private StringChecks() {
  }

  public static boolean hasText(CharSequence text) {
    return text != null && text.toString().trim().length() > 0;
  }
}
