package FenvaNex;

/** The base of LicenseHandle; it has no members. */
class BaseHandle {
}
