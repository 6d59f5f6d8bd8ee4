/*
 * Property editor whose text is refreshed from a machine-key license check on every getAsText
 * call. If the check throws, setValue is skipped and the current value is shown.
 */
package alvaria;

import FenvaNex.LicensePropertyEditor;
import FenvaNex.LicenseChecker;

public class MpiRuntimeLicensePropertyEditor extends LicensePropertyEditor {
  @Override
  public String getAsText() {
    try {
      setValue(LicenseChecker.checkMachineKey(10, Mpi.class, new int[1]));
    }
    catch (Exception _e) {
    }
    return super.getAsText();
  }
}
