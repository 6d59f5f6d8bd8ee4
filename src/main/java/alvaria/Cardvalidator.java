/*
 * Validates payment card data through a CardvalidatorEngine that this component creates with its
 * own lock object and then seeds with defaults. Property accessors pass straight through to the
 * engine. reset, validateCard and config first run a runtime license check once, keyed by the
 * stored runtime license. fireError delivers error events to at most one registered listener.
 * dispose releases the engine and is also called from finalize.
 */
package alvaria;

import FenvaNex.EngineException;
import FenvaNex.CardvalidatorEngine;
import FenvaNex.IpworksComponent;
import FenvaNex.LicenseChecker;
import FenvaNex.LicenseUtil;

import java.beans.Beans;
import java.io.Serializable;
import java.util.TooManyListenersException;

/**
 * Component facade over CardvalidatorEngine. Engine EngineExceptions are rethrown to callers as
 * AlvaRiaException.
 */
public class Cardvalidator  implements IpworksComponent, Serializable{

  public String getAbout() { return AboutPropertyEditor.getAboutText(); }

  /**
   * Ignores the value, so getAbout keeps returning the fixed text.
   */
  public void setAbout(String value) { }

  static public final int vctUnknown  = 0;
  static public final int vctVisa  = 1;
  static public final int vctMasterCard  = 2;
  static public final int vctAmex  = 3;
  static public final int vctDiscover  = 4;
  static public final int vctDiners  = 5;
  static public final int vctJCB  = 6;
  static public final int vctVisaElectron  = 7;
  static public final int vctMaestro  = 8;
  static public final int vctCUP  = 9;
  static public final int vctLaser  = 10;
  /**
   * Track type codes restart at 0, so they share values with the card type codes above.
   */
  static public final int ttUnknown  = 0;
  static public final int ttTrack1  = 1;
  static public final int ttTrack2  = 2;

  private CardvalidatorEngine engine = null;
  /**
   * Handed to the engine at construction; this class never uses it itself.
   */
  private Object lock = null;

  public Cardvalidator() { this(null); }
  public Cardvalidator(String key) {
    runtimeLicense = key;
    try {
      lock = new Object();
      engine = new CardvalidatorEngine(this, lock);
      // initializing stays true while the defaults below are set and is cleared after them.
      engine.initializing = true;

      if (engine.needsGuiCheck()) {
        engine.setGuiAvailable(Beans.isGuiAvailable());
      }

      engine.setCardExpMonth(1);
      engine.setCardExpYear(0); 
      engine.setCardNumber(""); 
      engine.setTrackData(""); 
    } catch (EngineException ex) {
      // EngineException must be unchecked to be rethrown here. Once the engine exists, an error
      // while setting defaults is dropped and construction finishes.
      if (engine==null) throw ex; // the error can't be handled
    }
    engine.initializing = false;
  }

  /**
   Card expiration month.
  **/
  public int  getCardExpMonth() { return engine.getCardExpMonth(); }
  public void setCardExpMonth(int t) throws AlvaRiaException {
    try { engine.setCardExpMonth(t);
    } catch (EngineException ex) { throw new AlvaRiaException(ex);  }
  }
  /**
   Card expiration year.
  **/
  public int  getCardExpYear() { return engine.getCardExpYear(); }
  public void setCardExpYear(int t) throws AlvaRiaException {
    try { engine.setCardExpYear(t);
    } catch (EngineException ex) { throw new AlvaRiaException(ex);  }
  }
  /**
   Card number.
  **/
  public String  getCardNumber() { return engine.getCardNumber(); }
  public void setCardNumber(String t) throws AlvaRiaException {
    try { engine.setCardNumber(t);
    } catch (EngineException ex) { throw new AlvaRiaException(ex);  }
  }
  /**
   Card type.
  **/
  public int  getCardType() { return engine.getCardType(); }
  /**
   Card type description.
  **/
  public String  getCardTypeDescription() { return engine.getCardTypeDescription(); }
  /**
   Status of the date validation.
  **/
  public boolean  isDateCheckPassed() { return engine.isDateCheckPassed(); }
  /**
   Status of the digit check.
  **/
  public boolean  isDigitCheckPassed() { return engine.isDigitCheckPassed(); }
  /**
   Track data of the card.
  **/
  public String  getTrackData() { return engine.getTrackData(); }
  public void setTrackData(String t) throws AlvaRiaException {
    try { engine.setTrackData(t);
    } catch (EngineException ex) { throw new AlvaRiaException(ex);  }
  }
  /**
   Type of the track data.
  **/
  public int  getTrackType() { return engine.getTrackType(); }
  /**
   Runtime license key.
  **/
  private String runtimeLicense = null;
  /**
   * Shared by config, reset and validateCard, so after one successful check none of them checks
   * again.
   */
  private boolean runtimeChecked = false;
  public String  getRuntimeLicense(){ 
    // A non-empty stored key wins. Otherwise the machine key is looked up, any exception is
    // ignored, and null is reported as an empty string.
    if (runtimeLicense != null && runtimeLicense.length() > 0) return runtimeLicense;
    try {
			runtimeLicense = LicenseChecker.checkMachineKey(71, 
      Cardvalidator.class, new int[1]);
		}catch (Exception ex) {
		}
    return runtimeLicense == null ? "" : runtimeLicense; }
  public void setRuntimeLicense(String target){ 
		// An empty value leaves the stored key unchanged. "-" is first stored, then cleared to
		// null, so the next getRuntimeLicense looks up the machine key.
		if (target != null && target.length() > 0) {
			runtimeLicense = target; 
		}
		if (target.equals("-")) runtimeLicense = null; }  


  /**
  Returns the value of the named configuration setting.
  */
  public String config(String name) throws AlvaRiaException {
    try {
		// These three names are matched ignoring case and are answered without the runtime check.
		if ("NodeID".equalsIgnoreCase(name)) return LicenseUtil.LIC_GETNODEID();
		if ("BuildInfo".equalsIgnoreCase(name)) return "2.2.7876";
		if ("LicenseInfo".equalsIgnoreCase(name)) return LicenseChecker.getLicenseInfo(
        71, Cardvalidator.class, runtimeLicense, ""); 
      // The flag is set only after checkRuntimeKey returns, so a check that throws is repeated on
      // the next call.
      if (!runtimeChecked){ 
        LicenseChecker.checkRuntimeKey(71, Cardvalidator.class, 
          runtimeLicense); 
        runtimeChecked= true; 
      }
      return engine.config(name);
    } catch (EngineException ex) { throw new AlvaRiaException(ex);  }
  }

  /**
  Resets the component.
  */
  public void reset() throws AlvaRiaException {
    try {
      if (!runtimeChecked){ 
        LicenseChecker.checkRuntimeKey(71, Cardvalidator.class, 
          runtimeLicense); 
        runtimeChecked= true;
      }
      engine.reset();
    } catch (EngineException ex) { throw new AlvaRiaException(ex);  }
  }

  /**
  Validates the card data.
  */
  public void validateCard() throws AlvaRiaException {
    try {
      if (!runtimeChecked){ 
        LicenseChecker.checkRuntimeKey(71, Cardvalidator.class, 
          runtimeLicense); 
        runtimeChecked= true;
      }
      engine.validateCard();
    } catch (EngineException ex) { throw new AlvaRiaException(ex);  }
  }

  public void dispose() throws AlvaRiaException {
    try {
    // The check matters for finalize, which can run on an instance whose constructor threw before
    // the engine existed.
    if (engine != null) engine.dispose();
    } catch (EngineException ex) { throw new AlvaRiaException(ex);  }
  }

  @Override
  protected void finalize() throws Throwable {
    try {
      dispose();
    }
    finally {
      super.finalize();
    }
  }


  /**
   * Only one listener is held. An exception it throws is wrapped with code -1 and handed to the
   * engine, which throws it once the event has returned.
   */
  public void fireError(int errorCode, String description)  {
    if (eventListener != null) {
      CardvalidatorErrorEvent e = new CardvalidatorErrorEvent(this);
      e.errorCode = errorCode; e.description = description;
      try { eventListener.error(e); }
      catch (Throwable t)	{
        EngineException ex = new EngineException(t, -1,  "An unhandled error occurred in the Error event handler: " + t.getMessage());
        engine.reportError(ex);
      }
    }
  }

  /**
   * Marked transient, so a serialized and restored component comes back with no listener.
   */
  private transient CardvalidatorEventListener eventListener = null;
  public synchronized void addCardvalidatorEventListener  (CardvalidatorEventListener  listener)
      throws TooManyListenersException {
     // Replaces any earlier listener instead of throwing TooManyListenersException.
     eventListener = listener;
  }
  /**
   * Clears the listener whatever argument is passed.
   */
  public synchronized void removeCardvalidatorEventListener  (CardvalidatorEventListener  listener)  {
     eventListener = null;
  }
}
