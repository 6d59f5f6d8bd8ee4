/*
 * Fills the about editor's code and serial number from the Cardvalidator machine key check,
 * leaving them unset if it throws.
 */
package alvaria;

import FenvaNex.LicenseChecker;

public class CardvalidatorAboutPropertyEditor extends AboutPropertyEditor {
  @Override
  protected void collectLicenseInfo(final int[] code, final String[] serialNumber) {
    try {
      LicenseChecker.checkMachineKey(71, Cardvalidator.class, code, serialNumber, false);
    }
    catch (Exception ex) {}
  }
}
