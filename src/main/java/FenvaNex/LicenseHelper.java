package FenvaNex;

/** The machine's licence node id (LIC_GETNODEID), inherited from LicenseBase. */
public final class LicenseHelper extends LicenseBase {

  private LicenseHelper() {
  }
}
