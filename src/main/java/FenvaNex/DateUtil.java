package FenvaNex;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A time that prints itself readably, and the text form of dates that certificates use:
 * "dd-MMM-yyyy HH:mm:ss", Locale.US, in UTC.
 */
class DateUtil {

  static final String PATTERN = "dd-MMM-yyyy HH:mm:ss";

  private final long millis;

  DateUtil(long epochMillis) {
    millis = epochMillis;
  }

  /** The time in PATTERN, with its zone. */
  public String toString() {
    return format(PATTERN).format(new Date(millis)) + " UTC";
  }

  static SimpleDateFormat format(String pattern) {
    SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format;
  }

  /** The current time in the given pattern. */
  static String formatNow(String pattern) {
    return format(pattern).format(new Date());
  }

  /** Reads a date in PATTERN; other text throws EngineException. */
  static Date parse(String text) {
    try {
      return format(PATTERN).parse(text == null ? "" : text.trim());
    }
    catch (ParseException e) {
      throw new EngineException(e, 0, "Invalid date: \"" + text + "\".");
    }
  }
}
