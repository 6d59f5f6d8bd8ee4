/*
 * Presents one selected CertEntry to a store handler as text, numbers and bytes. The entry's
 * certificate is fetched once, in the constructor, and the certificate getters share it. The key
 * getters read the entry's keys directly, so a key can be reported even without a certificate.
 * With no entry or certificate, the getters give empty strings, empty bytes, an empty Vector or
 * zero instead of throwing.
 */
package FenvaNex;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.Vector;
import javax.security.auth.x500.X500Principal;

/** A read view of the certificate and keys that a store handler selected; empty when none. */
class CertStoreReader {
  private final CertEntry entry;
  private final X509Certificate cert;
  private String storePassword = "";

  CertStoreReader() {
    this(null);
  }

  CertStoreReader(CertEntry entry) {
    this.entry = entry;
    this.cert = entry == null ? null : entry.getX509();
  }

  /** The selected entry, handed back to the store handler. */
  Object getHandle() {
    return entry;
  }

  byte[] getEncoded() {
    try {
      // Encoding failures come out as the unchecked EngineException.
      return cert == null ? BaseObject.EMPTY_BYTES : cert.getEncoded();
    }
    catch (Exception ex) {
      throw new EngineException(ex);
    }
  }

  boolean isSelfSigned() {
    // Self-signed needs equal issuer and subject names and a signature that verifies under the
    // certificate's own key; any verification failure gives false.
    if (cert == null || !cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal())) return false;
    try {
      cert.verify(cert.getPublicKey());
      return true;
    }
    catch (Exception ex) {
      return false;
    }
  }

  /** The extensions as CertificateExtension objects (a mutable Vector). */
  Vector getExtensions() {
    Vector out = new Vector();
    if (cert == null) return out;
    // Critical extensions are listed first (critical 1), then the non-critical ones (critical 0).
    for (int critical = 1; critical >= 0; critical--) {
      Set oids = critical == 1 ? cert.getCriticalExtensionOIDs() : cert.getNonCriticalExtensionOIDs();
      if (oids == null) continue;
      for (Object oid : oids) {
        byte[] value = cert.getExtensionValue((String) oid);
        // getExtensionValue gives the value still wrapped in its OCTET STRING; the header's second
        // and third entries are used as the start and length of the inner bytes kept.
        int[] header = DerEncoder.readHeader(value, 0);
        out.add(new CertificateExtension((String) oid,
            Arrays.copyOfRange(value, header[1], header[1] + header[2]), critical == 1));
      }
    }
    return out;
  }

  String getIssuer() {
    return cert == null ? "" : cert.getIssuerX500Principal().toString();
  }

  String getIssuerName() {
    return getIssuer();
  }

  String getIssuerAlternateFormat() {
    return cert == null ? "" : cert.getIssuerX500Principal().getName(X500Principal.RFC2253);
  }

  String getSubject() {
    return cert == null ? "" : cert.getSubjectX500Principal().toString();
  }

  String getSubjectAlternateFormat() {
    return cert == null ? "" : cert.getSubjectX500Principal().getName(X500Principal.RFC2253);
  }

  /** "dd-MMM-yyyy HH:mm:ss" in UTC, the form that DateUtil reads. */
  String getValidFrom() {
    return cert == null ? "" : format(cert.getNotBefore());
  }

  String getValidTo() {
    return cert == null ? "" : format(cert.getNotAfter());
  }

  private static String format(Date date) {
    return DateUtil.format(DateUtil.PATTERN).format(date);
  }

  /** "RSA", "DSA", "ECC", "EdDSA" or the key's own algorithm name. */
  String getKeyAlgorithm() {
    // EdKeyData is checked before getAlgorithm, so such a key always reports "EdDSA"; an "EC" key
    // is renamed "ECC".
    PublicKey key = entry == null ? null : entry.publicKey;
    if (key == null) return "";
    if (key instanceof EdKeyData) return "EdDSA";
    return key.getAlgorithm().equals("EC") ? "ECC" : key.getAlgorithm();
  }

  int getKeyLength() {
    PublicKey key = entry == null ? null : entry.publicKey;
    // Bits of the RSA modulus, the DSA prime P or the EC field; EdKeyData counts 8 per public
    // byte, so 32 bytes give 256.
    if (key instanceof RSAKey) return ((RSAKey) key).getModulus().bitLength();
    if (key instanceof DSAKey) return ((DSAKey) key).getParams().getP().bitLength();
    if (key instanceof ECKey) return ((ECKey) key).getParams().getCurve().getField().getFieldSize();
    if (key instanceof EdKeyData) return ((EdKeyData) key).getPublicBytes().length * 8;
    return 0;
  }

  void setStorePassword(String storePassword) {
    this.storePassword = storePassword;
  }

  /** The serial number in hex. */
  String getSerialNumber() {
    // Upper-case hex, so a serial of 255 gives "FF".
    return cert == null ? "" : cert.getSerialNumber().toString(16).toUpperCase();
  }

  String getSignatureAlgorithm() {
    return cert == null ? "" : cert.getSigAlgName();
  }

  String getPublicKeyFormat() {
    return entry == null || entry.publicKey == null ? "" : entry.publicKey.getFormat();
  }

  String getPrivateKeyFormat() {
    return entry == null || entry.privateKey == null ? "" : entry.privateKey.getFormat();
  }

  String getKeyUsageText() {
    boolean[] usage = cert == null ? null : cert.getKeyUsage();
    int bits = 0;
    // Packs the first eight key-usage flags into one byte, flag 0 as the top bit: flags 0 and 5
    // give 0x80 | 0x04 = 0x84.
    for (int i = 0; usage != null && i < usage.length && i < 8; i++) {
      if (usage[i]) bits |= 0x80 >> i;
    }
    return CertFormatter.formatKeyUsage(bits);
  }

  String getFriendlyName() {
    return entry == null ? "" : entry.friendlyName;
  }
}
