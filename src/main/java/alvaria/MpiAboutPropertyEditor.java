/*
 * Gathers license details for the about editor by passing the caller's arrays to LicenseChecker
 * for the Mpi class.
 */
package alvaria;

import FenvaNex.LicenseChecker;

public class MpiAboutPropertyEditor extends AboutPropertyEditor {

    @Override
    protected void collectLicenseInfo(int[] array, String[] str) {
        // Any exception is swallowed, so collectLicenseInfo never throws.
        try {
            LicenseChecker.checkMachineKey(10, Mpi.class, array, str, false);
        } catch (Exception e) {
        }
    }

}
