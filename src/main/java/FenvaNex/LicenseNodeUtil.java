package FenvaNex;

/** The machine's licence node id (LIC_GETNODEID), inherited from LicenseBase. */
public final class LicenseNodeUtil extends LicenseBase {

  private LicenseNodeUtil() {
  }
}
