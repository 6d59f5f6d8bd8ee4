/*
 * Supplies AboutPropertyEditor with license details from a machine-key check, and ignores any
 * failure of that check.
 */
package alvaria;

import FenvaNex.LicenseChecker;

public class ClientAboutPropertyEditor extends AboutPropertyEditor
{
  @Override
  protected void collectLicenseInfo(int[] prodComps, String[] prodCopyright) {
    try {
      LicenseChecker.checkMachineKey(14, Client.class, prodComps, prodCopyright, false);
    }
    catch (Exception e) {
    }
  }
}
