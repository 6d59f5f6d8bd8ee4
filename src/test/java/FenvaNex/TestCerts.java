/*
 * Builds throwaway key pairs and X.509 certificates for the signature tests. keys makes a pair for
 * any JCA algorithm and size. cert issues a certificate whose validity is counted in whole days
 * from now, and selfSigned calls cert with the subject as its own issuer and key.
 */
package FenvaNex;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Keys and certificates made for the tests. */
final class TestCerts {
  /**
   * Milliseconds per day. Because this operand is a long, multiplying it by an int day count gives
   * a long product and does not overflow int.
   */
  static final long DAY = 86400000L;

  static KeyPair keys(String alg, int size) throws Exception {
    KeyPairGenerator gen = KeyPairGenerator.getInstance(alg);
    gen.initialize(size);
    return gen.generateKeyPair();
  }

  /** A certificate for subject's key, signed by issuerKey, valid from fromDays to toDays from now. */
  static X509Certificate cert(String subject, KeyPair keys, String issuer, PrivateKey issuerKey,
      int fromDays, int toDays) throws Exception {
    long now = System.currentTimeMillis();
    // The serial number is the issue time in milliseconds.
    X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Principal(issuer),
        BigInteger.valueOf(now), new Date(now + fromDays * DAY), new Date(now + toDays * DAY),
        new X500Principal(subject), keys.getPublic());
    b.addExtension(Extension.subjectAlternativeName, false,
        new GeneralNames(new GeneralName[]{new GeneralName(GeneralName.dNSName, "a.example"),
          new GeneralName(GeneralName.iPAddress, "10.0.0.1")}));
    b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
    // The algorithm follows the issuer key: SHA256withECDSA for an EC key, and SHA256withRSA for
    // any other.
    String alg = issuerKey.getAlgorithm().equals("EC") ? "SHA256withECDSA" : "SHA256withRSA";
    return new JcaX509CertificateConverter().getCertificate(
        b.build(new JcaContentSignerBuilder(alg).build(issuerKey)));
  }

  /**
   * For example, selfSigned("CN=Root", k, -1, 30) is valid from one day ago to 30 days ahead.
   */
  static X509Certificate selfSigned(String subject, KeyPair keys, int fromDays, int toDays) throws Exception {
    return cert(subject, keys, subject, keys.getPrivate(), fromDays, toDays);
  }
}
