package FenvaNex;

/** Build-time switches. */
final class BuildFlags {

  /** A FIPS build uses the BCFIPS provider; this build does not. */
  static final boolean useFips = false;

  /** The platform's security API (JCA) is present on a standard JVM. */
  static final boolean platformSecurityAvailable = true;

  private BuildFlags() {
  }
}
