/*
 * The library's example: a merchant's code checks a card and authenticates it with 3-D Secure 2.
 * It starts the 3-D Secure 2 stand-in (stubs/Ds2Server.java) in this process as the directory server
 * and ACS. Every bean action needs a licence, which cannot exist here, so the example builds the
 * engines as the beans build them (the beans as owner and listener) and calls them behind that check.
 * Run it from the project's root with
 *
 *   mvn -B -q test-compile exec:java
 */
package examples;

import FenvaNex.CardvalidatorEngine;
import FenvaNex.ThreeDsTransaction;
import alvaria.Cardvalidator;
import alvaria.Server;
import java.nio.file.Paths;
import java.time.Year;
import stubs.Ds2Server;

public class MerchantExample {

  public static void main(String[] args) throws Exception {
    String card = "4000000000000002";
    int expYear = Year.now().getValue() + 2;

    Ds2Server ds = new Ds2Server(0, Paths.get("stubs/ds2-cardranges.txt"));
    ds.start();
    try {
      // The card checks: the check digit, the expiry date and the card type.
      CardvalidatorEngine validator = new CardvalidatorEngine(new Cardvalidator(), new Object());
      validator.setCardNumber(card);
      validator.setCardExpMonth(12);
      validator.setCardExpYear(expYear);
      validator.validateCard();
      System.out.println("Card type:            " + validator.getCardTypeDescription());
      System.out.println("Digit check passed:   " + validator.isDigitCheckPassed());
      System.out.println("Date check passed:    " + validator.isDateCheckPassed());
      if (!validator.isDigitCheckPassed() || !validator.isDateCheckPassed()) {
        return;
      }

      // The 3DS Server engine, the Server bean as its listener.
      ThreeDsTransaction server = new ThreeDsTransaction(new Server(), new Object());
      server.setDirectoryServerURL(ds.url() + "/ds");
      server.config("threeDSServerRefNumber=3DS_EXAMPLE_SERVER_01");
      server.setRequestorId("REQ-1");
      server.setRequestorName("Example Shop");
      server.setRequestorURL("https://shop.example");
      server.setAcquirerBIN("400551");
      server.setAcquirerMerchantId("M-1");
      server.setMerchantCategoryCode("5411");
      server.setMerchantCountryCode("840");
      server.setMerchantName("Example Shop");
      server.setResultsURL("https://shop.example/3ds/results");
      server.setNotificationURL("https://shop.example/3ds/notify");
      // The purchase and the cardholder's browser.
      server.setCardNumber(card);
      server.setCardExpDate(String.format("%02d12", expYear % 100));
      server.setPurchaseAmount("2500");
      server.setBrowserAcceptHeader("text/html");
      server.setBrowserIPAddress("192.0.2.1");
      server.setBrowserLanguage("en-US");
      server.setBrowserScreenColorDepth("24");
      server.setBrowserScreenHeight("900");
      server.setBrowserScreenWidth("1440");
      server.setBrowserTimeZone("0");
      server.setBrowserUserAgent("Mozilla/5.0");
      server.setBrowserJavaEnabledVal(Server.jeFalse);

      // AReq to the directory server; a frictionless ARes needs no challenge.
      server.sendAuthRequest();
      System.out.println("Transaction status:   " + server.getTransactionStatus());
      System.out.println("ECI:                  " + server.getAuthenticationECI());
      System.out.println("Authentication value: " + server.getAuthenticationValue());
    } finally {
      ds.stop();
    }
  }
}
