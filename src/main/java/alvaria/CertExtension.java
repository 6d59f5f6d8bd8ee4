package alvaria;

/**
 * An X.509 certificate extension. The library only names this type so far;
 * FenvaNex.CertificateInfo gives the extensions themselves.
 */
public class CertExtension {
}
