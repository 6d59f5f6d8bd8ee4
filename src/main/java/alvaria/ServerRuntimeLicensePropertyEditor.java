/*
 * Before delegating to the inherited getAsText, refreshes the editor's value from
 * LicenseChecker.checkMachineKey. If that throws, the old value is kept and its text is returned.
 */
package alvaria;

import FenvaNex.LicensePropertyEditor;
import FenvaNex.LicenseChecker;

public class ServerRuntimeLicensePropertyEditor extends LicensePropertyEditor {

    public String getAsText() {
        try {
            setValue(LicenseChecker.checkMachineKey(12, Server.class, new int[1]));
        }
        catch(Exception e) {
        }
        return super.getAsText();
    }
}
