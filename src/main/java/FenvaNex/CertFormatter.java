/*
 * Converts certificate data between binary and text: PEM armour and Base64, issuer chains, and the
 * readable forms of the subject alternative name, extended key usage and key usage extensions,
 * with a parser for each of the last three that turns the text back. Every method is static, and
 * the only state is the shared outputFormat flag.
 */
package FenvaNex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Vector;

/** Text forms of certificates, keys and extensions. */
final class CertFormatter {
  /** 0 normal; 1 gives the export forms for getEncoded, getPemCertificate and getPemKey. */
  static int outputFormat = 0;

  /**
   * Pairs of extended key usage OID and short name, searched by OID when formatting and by name
   * when parsing.
   */
  private static final String[][] PURPOSES = {
    {"1.3.6.1.5.5.7.3.1", "serverAuth"}, {"1.3.6.1.5.5.7.3.2", "clientAuth"},
    {"1.3.6.1.5.5.7.3.3", "codeSigning"}, {"1.3.6.1.5.5.7.3.4", "emailProtection"},
    {"1.3.6.1.5.5.7.3.8", "timeStamping"}, {"1.3.6.1.5.5.7.3.9", "OCSPSigning"}};

  private CertFormatter() {
  }

  static String pem(byte[] der, String label) {
    return ByteUtil.toText(ByteUtil.toPem(der, label));
  }

  /** Binary from Base64 text, PEM armour and whitespace ignored. */
  static byte[] decode(byte[] text) {
    StringBuilder body = new StringBuilder();
    // ISO-8859-1 maps each byte to one char, so no byte is lost; lines starting with five dashes
    // are the BEGIN and END armour and are dropped.
    for (String line : new String(text, java.nio.charset.StandardCharsets.ISO_8859_1).split("\\r?\\n")) {
      if (!line.startsWith("-----")) body.append(line.trim());
    }
    try {
      // The MIME decoder skips characters that are outside the Base64 alphabet instead of failing
      // on them.
      return Base64.getMimeDecoder().decode(body.toString());
    }
    catch (IllegalArgumentException ex) {
      throw new EngineException(ex, 0, "Invalid Base64 data.");
    }
  }

  /** leaf, then the issuer of each certificate among certs, up to a self-signed one. */
  static X509Certificate[] link(X509Certificate leaf, Vector certs) {
    Vector chain = new Vector();
    chain.add(leaf);
    X509Certificate cur = leaf;
    while (chain.size() <= certs.size() && !cur.getIssuerX500Principal().equals(cur.getSubjectX500Principal())) {
      X509Certificate next = null;
      for (int i = 0; i < certs.size() && next == null; i++) {
        X509Certificate c = (X509Certificate) certs.get(i);
        // Only the first certificate whose subject matches is taken, and certificates already in
        // the chain are skipped, so none repeats.
        if (!chain.contains(c) && c.getSubjectX500Principal().equals(cur.getIssuerX500Principal())) next = c;
      }
      // A missing issuer ends the chain early rather than failing.
      if (next == null) break;
      chain.add(next);
      cur = next;
    }
    return (X509Certificate[]) chain.toArray(new X509Certificate[0]);
  }

  /** Fills out with leaf and its issuers found in pemChain. */
  static void buildChain(CertificateInfo leaf, String pemChain, Vector out) throws Exception {
    Vector certs = new Vector();
    for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(
        new ByteArrayInputStream(pemChain.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)))) {
      certs.add(c);
    }
    // The leaf is added even when it holds no X509 certificate, and in that case no issuers follow
    // it.
    out.add(leaf);
    X509Certificate cert = leaf.getX509Certificate();
    if (cert == null) return;
    X509Certificate[] chain = link(cert, certs);
    // Index 0 is the leaf itself, which was already added above.
    for (int i = 1; i < chain.length; i++) out.add(new CertificateInfo(chain[i].getEncoded()));
  }

  /** The subject alternative names with their kinds, e.g. "DNS:a.example, IP:10.0.0.1". */
  static String formatAltNames(byte[] sanValue) {
    GeneralNames names = new GeneralNames();
    names.decode(sanValue);
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < names.size(); i++) {
      String text = ((GeneralName) names.get(i)).typedText();
      if (text == null) continue;
      if (out.length() > 0) out.append(", ");
      out.append(text);
    }
    return out.toString();
  }

  static GeneralNames parseAltNames(String text) {
    GeneralNames names = new GeneralNames();
    // Splits only at a comma followed by a known kind and a colon, so commas inside a value stay:
    // "DNS:a.example, DirName:CN=x, O=y" gives two names, not three.
    for (String part : text.split(",\\s*(?=(?i)(email|DNS|URI|IP|DirName|RID):)")) {
      if (part.trim().length() > 0) names.add(GeneralName.parse(part));
    }
    return names;
  }

  static String formatExtendedKeyUsage(byte[] ekuValue) {
    if (ekuValue == null || ekuValue.length == 0) return "";
    DerEncoder seq = new DerEncoder(ekuValue);
    seq.decode();
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < seq.childCount(); i++) {
      String oid = DerEncoder.oidText(seq.child(i).getData(0));
      for (int j = 0; j < PURPOSES.length; j++) {
        // Purposes that are not in PURPOSES keep their dotted OID text.
        if (PURPOSES[j][0].equals(oid)) oid = PURPOSES[j][1];
      }
      if (out.length() > 0) out.append(", ");
      out.append(oid);
    }
    return out.toString();
  }

  /** The DER SEQUENCE OF OID for purpose names or OIDs separated by commas. */
  static byte[] parseExtendedKeyUsage(String text) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (String part : text.split(",")) {
      String oid = part.trim();
      if (oid.length() == 0) continue;
      for (int j = 0; j < PURPOSES.length; j++) {
        if (PURPOSES[j][1].equalsIgnoreCase(oid)) oid = PURPOSES[j][0];
      }
      // Each part is a purpose name, matched without regard to case, or a dotted OID: "serverAuth,
      // 1.2.3" encodes 1.3.6.1.5.5.7.3.1 and then 1.2.3, while "server" throws.
      if (!oid.matches("[0-9]+(\\.[0-9]+)+")) throw new EngineException("Unknown key purpose \"" + oid + "\".");
      out.writeBytes(DerEncoder.tlv(6, DerEncoder.encodeOid(oid)));
    }
    // Empty or all-blank text yields an empty SEQUENCE.
    return DerEncoder.tlv(0x30, out.toByteArray());
  }

  static String formatKeyUsage(int bits) {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < CertificateInfo.keyUsageBits.length; i++) {
      // Names come out in keyUsageBits order, whatever order the bits were set in.
      if ((bits & CertificateInfo.keyUsageBits[i]) == 0) continue;
      if (out.length() > 0) out.append(", ");
      out.append(CertificateInfo.keyUsageNames[i]);
    }
    return out.toString();
  }

  static int parseKeyUsage(String text) {
    int bits = 0;
    for (String part : text.split(",")) {
      if (part.trim().length() == 0) continue;
      int i = 0;
      while (i < CertificateInfo.keyUsageNames.length
          && !CertificateInfo.keyUsageNames[i].equalsIgnoreCase(part.trim())) i++;
      if (i == CertificateInfo.keyUsageNames.length) {
        throw new EngineException("Unknown key usage \"" + part.trim() + "\".");
      }
      // Bits are ORed together, so a repeated name changes nothing; blank parts are skipped and
      // any other unknown name throws.
      bits |= CertificateInfo.keyUsageBits[i];
    }
    return bits;
  }

  /** The private key (PKCS#8) and certificate PEM, or without the key the certificate or public key PEM. */
  static String exportKey(CertificateInfo cert, boolean withKey) {
    String out = "";
    if (withKey) {
      PrivateKey key = cert.getPrivateKey();
      // A missing private key is skipped, leaving only the certificate or public key PEM.
      if (key != null) out += pem(key.getEncoded(), "PRIVATE KEY");
    }
    byte[] der = cert.getRawCert();
    // The certificate is preferred; the public key PEM is used only when there are no certificate
    // bytes.
    if (der.length > 0) return out + pem(der, "CERTIFICATE");
    PublicKey pub = cert.getPublicKey();
    return pub == null ? out : out + pem(pub.getEncoded(), "PUBLIC KEY");
  }
}
