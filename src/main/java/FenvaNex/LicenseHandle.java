/*
 * Declares a package-private subclass of BaseHandle with no members of its own.
 */
package FenvaNex;

class LicenseHandle extends BaseHandle {
}
