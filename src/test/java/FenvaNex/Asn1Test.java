package FenvaNex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class Asn1Test {

  @Test
  void rsaPublicKeyEncodesAKeyTheJdkReads() throws Exception {
    RSAPublicKey pub = (RSAPublicKey) TestCerts.keys("RSA", 1024).getPublic();
    RsaPublicKey holder = new RsaPublicKey();
    holder.modulus.decode(DerEncoder.tlv(2, pub.getModulus().toByteArray()), 0);
    holder.exponent.decode(DerEncoder.tlv(2, pub.getPublicExponent().toByteArray()), 0);
    DerEncoder encoder = new DerEncoder();
    holder.encode(encoder);

    DerNode spki = new DerNode();
    spki.beginSequence();
    DerNode alg = new DerNode();
    alg.beginSequence();
    alg.addOid("1.2.840.113549.1.1.1");
    alg.addTagged(null, 5);
    spki.addEncoded(alg.toByteArray());
    spki.addBitString(encoder.toByteArray(), 3);
    assertEquals(pub, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(spki.toByteArray())));
  }

  /** A truncated certificate is refused, not read short. */
  @Test
  void truncatedCertificateIsRefused() throws Exception {
    byte[] der = TestCerts.selfSigned("CN=Root,O=Test", TestCerts.keys("RSA", 2048), -1, 30).getEncoded();
    assertThrows(CertException.class, () -> new CertificateX509().decode(Arrays.copyOf(der, 100)));
  }
}
