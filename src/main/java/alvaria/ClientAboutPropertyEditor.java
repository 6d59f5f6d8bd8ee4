package alvaria;

import FenvaNex.LicenseChecker;

public class ClientAboutPropertyEditor extends AboutPropertyEditor
{
  /**
   * Any exception from the machine key check is swallowed here.
   */
  @Override
  protected void collectLicenseInfo(int[] code, String[] serialNumber) {
    try {
      LicenseChecker.checkMachineKey(14, Client.class, code, serialNumber, false);
    }
    catch (Exception e) {
    }
  }
}
