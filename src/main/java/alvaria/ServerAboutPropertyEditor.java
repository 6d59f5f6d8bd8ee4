/*
 * Fills in license details for the Server class's About editor through a machine-key check; any
 * exception from the check is ignored.
 */
package alvaria;

import FenvaNex.LicenseChecker;

public class ServerAboutPropertyEditor extends AboutPropertyEditor {
  @Override
  protected void collectLicenseInfo(int[] verificationKey, String[] envelopes) {
    try {
      LicenseChecker.checkMachineKey(12, Server.class, verificationKey, envelopes, false);
    }
    catch (Exception _e) {
    }
  }
}
