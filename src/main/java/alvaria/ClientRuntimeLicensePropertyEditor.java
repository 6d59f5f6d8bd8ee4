/*
 * Property editor for Client's RuntimeLicense. Each text request first sets the value from
 * LicenseChecker's result, and keeps the previous value silently if that call throws.
 */
package alvaria;

import FenvaNex.TextPropertyEditor;
import FenvaNex.LicenseChecker;

public class ClientRuntimeLicensePropertyEditor extends TextPropertyEditor {

  public ClientRuntimeLicensePropertyEditor() {
    
  }
  
  public String getAsText() {
    try {
      int[] u = new int[1];
      setValue(LicenseChecker.checkMachineKey(14, alvaria.Client.class, u));
    } catch (Exception e) { }
    return super.getAsText();
  }
  
}
