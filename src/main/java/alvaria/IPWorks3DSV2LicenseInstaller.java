package alvaria;

/**
 * Marker class that sits in the component jar: LicenseChecker looks for the licence file in the
 * folder this class is loaded from and through its class loader.
 */
public class IPWorks3DSV2LicenseInstaller {
}
