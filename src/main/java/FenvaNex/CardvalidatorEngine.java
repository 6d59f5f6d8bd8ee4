package FenvaNex;

import java.util.Calendar;

/**
 * The engine of Cardvalidator: the card number's digit check (Luhn, ISO/IEC 7812), the expiry
 * date against today, the card type from the number's prefix, and the card number and expiry
 * read from magnetic track 1 or track 2 data (ISO/IEC 7813).
 */
public class CardvalidatorEngine {

  /** Descriptions indexed by the card type codes (Cardvalidator.vct*). */
  private static final String[] TYPES = {"Unknown", "Visa", "MasterCard", "American Express", "Discover",
    "Diners Club", "JCB", "Visa Electron", "Maestro", "China UnionPay", "Laser"};

  /**
   * Prefixes per card type, "type:prefix,low-high,...;". Ranges overlap, so the most specific come
   * first: Visa Electron before Visa, Laser before Maestro, Discover's 622126-622925 before
   * UnionPay's 62, Maestro's remaining 6 last of the 6s.
   */
  private static final String PREFIXES = "7:4026,417500,4405,4508,4844,4913,4917;1:4;10:6304,6706,6709,6771;"
    + "4:6011,622126-622925,644-649,65;9:62,81;8:5018,5020,5038,5893,6759,6761-6763,50,56-58,6;"
    + "2:51-55,2221-2720;3:34,37;6:3528-3589;5:300-305,309,36,38-39";

  public boolean initializing = false;

  private final Object owner;
  private final Object lock;
  private EngineException eventError;

  private int cardExpMonth = 1;
  private int cardExpYear = 0;
  private String cardNumber = "";
  private String trackData = "";
  private int cardType;
  private String cardTypeDescription = "";
  private boolean dateCheckPassed;
  private boolean digitCheckPassed;
  private int trackType;

  public CardvalidatorEngine(Object owner, Object lock) {
    this.owner = owner;
    this.lock = lock;
  }

  /** No user interface, so no check is needed. */
  public boolean needsGuiCheck() { return false; }

  public void setGuiAvailable(boolean available) { }

  public int getCardExpMonth() { return cardExpMonth; }
  public void setCardExpMonth(int value) { cardExpMonth = value; }
  public int getCardExpYear() { return cardExpYear; }
  public void setCardExpYear(int value) { cardExpYear = value; }
  public String getCardNumber() { return cardNumber; }
  public void setCardNumber(String value) { cardNumber = value == null ? "" : value; }
  public String getTrackData() { return trackData; }
  public void setTrackData(String value) { trackData = value == null ? "" : value; }
  public int getCardType() { return cardType; }
  public String getCardTypeDescription() { return cardTypeDescription; }
  public boolean isDateCheckPassed() { return dateCheckPassed; }
  public boolean isDigitCheckPassed() { return digitCheckPassed; }
  public int getTrackType() { return trackType; }

  /** No settings of its own: every name is unknown. */
  public String config(String line) {
    throw new EngineException(202, "Unknown config property name \"" + new ConfigLine(line).name() + "\".");
  }

  /** Back to the defaults, results cleared. */
  public void reset() {
    synchronized (lock) {
      cardExpMonth = 1;
      cardExpYear = 0;
      cardNumber = "";
      trackData = "";
      clearResults();
    }
  }

  private void clearResults() {
    cardType = 0;
    cardTypeDescription = "";
    dateCheckPassed = false;
    digitCheckPassed = false;
    trackType = 0;
  }

  /**
   * Reads TrackData when it is set (an invalid track fires Error and leaves TrackType 0), then checks
   * the card number's digits, the expiry date and the card type.
   */
  public void validateCard() {
    synchronized (lock) {
      clearResults();
      if (trackData.trim().length() > 0 && !readTrack(trackData.trim())) {
        fireError(601, "Invalid track data.");
      }
      String number = cardNumber.replace(" ", "").replace("-", "");
      if (number.length() == 0) {
        throw new EngineException(602, "No card number or track data to validate.");
      }
      cardType = typeOf(number);
      cardTypeDescription = TYPES[cardType];
      digitCheckPassed = number.matches("\\d{12,19}") && luhnSum(number) % 10 == 0;
      Calendar now = Calendar.getInstance();
      int year = cardExpYear < 100 ? 2000 + cardExpYear : cardExpYear;
      int thisYear = now.get(Calendar.YEAR);
      int thisMonth = now.get(Calendar.MONTH) + 1;
      dateCheckPassed = cardExpMonth >= 1 && cardExpMonth <= 12
          && (year > thisYear || (year == thisYear && cardExpMonth >= thisMonth));
    }
  }

  /** The mod-10 sum: every second digit from the right doubled, 9 taken off above 9. */
  private static int luhnSum(String number) {
    int sum = 0;
    for (int i = number.length() - 1, n = 0; i >= 0; i--, n++) {
      int d = number.charAt(i) - '0';
      if (n % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
      sum += d;
    }
    return sum;
  }

  private static int typeOf(String number) {
    for (String group : PREFIXES.split(";")) {
      int colon = group.indexOf(':');
      for (String range : group.substring(colon + 1).split(",")) {
        String low = range.contains("-") ? range.substring(0, range.indexOf('-')) : range;
        String high = range.substring(range.indexOf('-') + 1);
        if (number.length() >= low.length()) {
          String head = number.substring(0, low.length());
          if (head.compareTo(low) >= 0 && head.compareTo(high) <= 0) return Integer.parseInt(group.substring(0, colon));
        }
      }
    }
    return 0;
  }

  /**
   * Track 1 "%B<PAN>^<NAME>^<YYMM>..." or track 2 ";<PAN>=<YYMM>...", sentinels optional; of two
   * tracks the first is read. Sets CardNumber, CardExpYear, CardExpMonth and TrackType.
   */
  private boolean readTrack(String track) {
    int end = track.indexOf('?');
    String t = end < 0 ? track : track.substring(0, end);
    if (t.startsWith("%") || t.startsWith(";")) t = t.substring(1);
    int type;
    String pan;
    String expiry;
    int caret = t.indexOf('^');
    if (caret > 0 && (t.charAt(0) == 'B' || t.charAt(0) == 'b')) {
      int caret2 = t.indexOf('^', caret + 1);
      if (caret2 < 0) return false;
      type = 1;
      pan = t.substring(1, caret);
      expiry = t.substring(caret2 + 1);
    } else if (t.indexOf('=') > 0) {
      type = 2;
      pan = t.substring(0, t.indexOf('='));
      expiry = t.substring(t.indexOf('=') + 1);
    } else {
      return false;
    }
    if (!pan.matches("\\d{1,19}") || !expiry.matches("\\d{4}.*")) return false;
    int month = Integer.parseInt(expiry.substring(2, 4));
    if (month < 1 || month > 12) return false;
    cardNumber = pan;
    cardExpYear = Integer.parseInt(expiry.substring(0, 2));
    cardExpMonth = month;
    trackType = type;
    return true;
  }

  /** Fires Error on the bean; an exception its handler threw is thrown here. */
  private void fireError(int code, String description) {
    if (owner instanceof IpworksComponent) {
      ((IpworksComponent) owner).fireError(code, description);
    }
    EngineException e = eventError;
    eventError = null;
    if (e != null) throw e;
  }

  /** Keeps the exception that the bean's Error handler threw, for fireError to throw. */
  public void reportError(EngineException e) {
    eventError = e;
  }

  /** Nothing to free. */
  public void dispose() {
  }
}
