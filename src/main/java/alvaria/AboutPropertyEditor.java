/*
 * Provides a property editor whose text is the fixed about string and whose custom editor opens an
 * about page in the system browser. getCustomEditor asks the subclass, through collectLicenseInfo,
 * for a build code and a serial number via one-element arrays. It joins them with the node id into
 * a query string, hex-encodes that with toHex and launches the URL. It then returns a read-only
 * notice pane, whether or not the launch worked.
 */
package alvaria;

import FenvaNex.LicenseUtil;
import FenvaNex.PropertyEditorBase;

import java.awt.Component;
import java.io.IOException;

import javax.swing.JEditorPane;

public abstract class AboutPropertyEditor extends PropertyEditorBase{
  public final static String VERSION = "2.2.0.7876";

  public static String getVersion() {
    return VERSION;
  }

  public static String getAboutText() {
    return "Acme Components 3-D Secure V2 [Build 7876]";
  }
  
  private static char[] HEX_DIGITS = {'0','1','2','3','4',
  '5','6','7','8','9','a','b','c','d','e','f'};
  
  AboutPropertyEditor() { super(true); }
  
  // Hex-encodes each byte, low nibble first
  private static String toHex(String text) {
    byte[] bytes = text.getBytes();
    char[] hex = new char[bytes.length * 2];
    for(int i = 0; i < bytes.length; i++) {
      hex[i * 2] = HEX_DIGITS[bytes[i] & 0x0f];
      // Masking after the shift drops the sign extension of negative bytes, so byte 0xE9 yields
      // '9' then 'e'.
      hex[i * 2 + 1] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
    }
    return new String(hex);
  }
  
  @Override
  public String getAsText() { return getAboutText();}
  
  @Override
  public boolean supportsCustomEditor() { return true; }
  
  @Override
  public Component getCustomEditor() {
    int[] buildCode = new int[1];
    String[] sno = new String[1];
    collectLicenseInfo(buildCode, sno);
    // A code of 0, the value left when collectLicenseInfo fills nothing, gives 'A'; a code of 2
    // gives 'C'.
    char code = (char)('A' + buildCode[0]);
    
    String info = "prod=TSJ2V";
    info += "&code="+code+"&build=7876"+"&nodeid=" + 
      LicenseUtil.LIC_GETNODEID() +
      "&sno="+(sno[0] != null ? sno[0] : "");
    String url = "http://www.vendor.example/about/?s=" + toHex(info);
    
    String os = System.getProperty("os.name").toLowerCase();
    Runtime rt = Runtime.getRuntime();
    
    // Only Windows and Mac names launch anything; on any other OS, or on an IOException, the pane
    // is returned without opening a page.
    try {
      if (os.indexOf( "win" ) >= 0) {
        rt.exec( new String[]{"cmd.exe", "/C", "start", url});
      }
      else if (os.indexOf("mac") >= 0) {
        rt.exec( "open " + url);
      }
    }
    catch (IOException e) {}
    
		JEditorPane text = new JEditorPane();
	  text.setEditable(false);
	  text.setText("Contacting www.vendor.example for more information...");
	  text.setSize(325, 100);
    return text;
  }

  protected abstract void collectLicenseInfo(int[] code, String[] serialNumber);
}
