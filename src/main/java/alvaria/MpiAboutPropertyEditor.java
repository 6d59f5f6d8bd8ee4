package alvaria;

import FenvaNex.LicenseChecker;

public class MpiAboutPropertyEditor extends AboutPropertyEditor {

    /**
     * Any failure in the machine key check is swallowed, so the editor still works without a valid
     * key.
     */
    @Override
    protected void collectLicenseInfo(int[] code, String[] serialNumber) {
        try {
            LicenseChecker.checkMachineKey(10, Mpi.class, code, serialNumber, false);
        } catch (Exception e) {
        }
    }

}
