/*
 * Tests the card validator engine behind the Cardvalidator bean: Luhn digit check, expiry check
 * and card type from a number, parsing of track 1 and track 2 data, errors raised as exceptions or
 * fired to listeners, the licence checks of the bean itself, and the list wrappers over engine
 * vectors. Each test gets a fresh bean and engine.
 */
package alvaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import FenvaNex.EngineException;
import FenvaNex.CardvalidatorEngine;
import FenvaNex.ExtensionData;

import java.util.Calendar;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class CardvalidatorTest {

  private final Cardvalidator bean = new Cardvalidator();
  /** The engine as the bean builds it, behind the licence check. */
  private final CardvalidatorEngine engine = new CardvalidatorEngine(bean, new Object());
  /**
   * Four-digit current year; the tests pass expiry years both as two digits and as four.
   */
  private final int year = Calendar.getInstance().get(Calendar.YEAR);

  private void validate(String number, int month, int year) {
    engine.setCardNumber(number);
    engine.setCardExpMonth(month);
    engine.setCardExpYear(year);
    engine.validateCard();
  }

  @Test
  void checksDigitsDateAndType() {
    // Spaces in the number are accepted; 4111 1111 1111 1111 passes the Luhn check.
    validate("4111 1111 1111 1111", 12, (year + 2) % 100);
    assertTrue(engine.isDigitCheckPassed());
    assertTrue(engine.isDateCheckPassed());
    assertEquals(Cardvalidator.vctVisa, engine.getCardType());
    assertEquals("Visa", engine.getCardTypeDescription());

    validate("378282246310005", 1, year + 1);
    assertEquals(Cardvalidator.vctAmex, engine.getCardType());
    assertTrue(engine.isDigitCheckPassed());

    // Changing the last digit breaks the Luhn sum, and last year's date fails the expiry check.
    validate("4111111111111112", 12, year - 1);
    assertFalse(engine.isDigitCheckPassed());
    assertFalse(engine.isDateCheckPassed());
  }

  @Test
  void emptyNumberIsAnError() {
    // An empty number is refused with code 602 instead of failing the checks.
    EngineException e = assertThrows(EngineException.class, () -> validate("", 1, year + 1));
    assertEquals(602, e.getCode());
  }

  @Test
  void readsTrack1AndTrack2() {
    // Track 1 layout: %B, number, ^, name, ^, then YYMM; here next year's two digits and month 12.
    // %% is the escaped percent sign for String.format.
    engine.setTrackData(String.format("%%B4111111111111111^DOE/JOHN^%02d12101000000?", (year + 1) % 100));
    engine.validateCard();
    assertEquals(Cardvalidator.ttTrack1, engine.getTrackType());
    assertEquals("4111111111111111", engine.getCardNumber());
    assertEquals(12, engine.getCardExpMonth());
    assertTrue(engine.isDateCheckPassed() && engine.isDigitCheckPassed());

    // Track 2 layout: ;number=YYMM; 2101 gives year 21 and month 01, which the date check fails.
    engine.setTrackData(";5555555555554444=2101101000?");
    engine.validateCard();
    assertEquals(Cardvalidator.ttTrack2, engine.getTrackType());
    assertEquals(Cardvalidator.vctMasterCard, engine.getCardType());
    assertEquals(21, engine.getCardExpYear());
    assertFalse(engine.isDateCheckPassed());
  }

  @Test
  void invalidTrackFiresError() throws Exception {
    // A one-element array so the anonymous listener can store the code it receives.
    int[] code = new int[1];
    bean.addCardvalidatorEventListener(new DefaultCardvalidatorEventListener() {
      @Override
      public void error(CardvalidatorErrorEvent e) { code[0] = e.errorCode; }
    });
    // Unreadable track data fires error 601 through the listener instead of throwing, and
    // validation goes on with the number set directly, so the digit check still passes.
    engine.setTrackData("no track");
    validate("4111111111111111", 1, year + 1);
    assertEquals(601, code[0]);
    assertEquals(Cardvalidator.ttUnknown, engine.getTrackType());
    assertTrue(engine.isDigitCheckPassed());
  }

  @Test
  void licenceStaysInForce() throws Exception {
    // A bean made without a licence, or with this key, throws on use, while config values stay
    // readable on the licensed bean.
    assertThrows(RuntimeException.class, () -> new Cardvalidator().validateCard());
    assertThrows(RuntimeException.class, () -> new Cardvalidator("0123456789ABCDEF").reset());
    assertEquals("2.2.7876", bean.config("BuildInfo"));
    assertEquals(8, bean.config("NodeID").length());
  }

  @Test
  void listsWrapTheEngineList() {
    // ExtensionList stores engine ExtensionData objects in the raw Vector it wraps; a list built
    // read-only rejects both add and remove.
    Vector target = new Vector();
    new ExtensionList(target, false).add(new Extension());
    assertTrue(target.get(0) instanceof ExtensionData);
    CardRangeInfoList readOnly = new CardRangeInfoList(target, true);
    assertThrows(UnsupportedOperationException.class, () -> readOnly.add(new CardRangeInfo()));
    assertThrows(UnsupportedOperationException.class, () -> readOnly.remove(0));
  }
}
