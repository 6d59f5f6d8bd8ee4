package alvaria;

import FenvaNex.LicenseChecker;

public class ServerAboutPropertyEditor extends AboutPropertyEditor {
  @Override
  protected void collectLicenseInfo(int[] code, String[] serialNumber) {
    try {
      // Any exception from the key check is ignored. code and serialNumber keep whatever they
      // held.
      LicenseChecker.checkMachineKey(12, Server.class, code, serialNumber, false);
    }
    catch (Exception e) {
    }
  }
}
