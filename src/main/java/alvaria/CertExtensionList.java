package alvaria;

/**
 * A list of CertExtension objects. The library only names this type so far.
 */
public class CertExtensionList {
}
