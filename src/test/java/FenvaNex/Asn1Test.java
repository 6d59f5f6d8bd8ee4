package FenvaNex;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import org.junit.jupiter.api.Test;

class Asn1Test {

  @Test
  void certificateX509ReadsWhatTheSignatureCheckUses() throws Exception {
    KeyPair keys = TestCerts.keys("RSA", 2048);
    X509Certificate cert = TestCerts.selfSigned("CN=Root,O=Test", keys, -1, 30);
    CertificateX509 x = new CertificateX509();
    x.decode(cert.getEncoded());

    assertEquals("1.2.840.113549.1.1.11", x.signatureAlgorithm.algorithm.oid);
    assertArrayEquals(cert.getTBSCertificate(), x.tbsCertificate.getEncoded());
    assertArrayEquals(cert.getSignature(), x.signatureValue.content);
    CertificateHolder holder = (CertificateHolder) x.tbsCertificate.subjectPublicKeyInfo.publicKey;
    RSAPublicKey pub = (RSAPublicKey) keys.getPublic();
    assertEquals(pub.getModulus(), new BigInteger(holder.modulus.content));
    assertEquals(pub.getPublicExponent(), new BigInteger(holder.exponent.content));

    assertThrows(CertException.class, () -> new CertificateX509().decode(
        java.util.Arrays.copyOf(cert.getEncoded(), 100)));
  }

  @Test
  void certificateHolderEncodesAKeyTheJdkReads() throws Exception {
    RSAPublicKey pub = (RSAPublicKey) TestCerts.keys("RSA", 1024).getPublic();
    CertificateHolder holder = new CertificateHolder();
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

  @Test
  void validitySequenceRoundTrip() {
    ValiditySequence v = new ValiditySequence();
    v.notBefore = new UtcTimeValue("250101000000Z");
    v.notAfter = new UtcTimeValue("491231235959Z");
    DerNode node = new DerNode();
    v.encode(node);
    byte[] der = node.toByteArray();

    ValiditySequence read = new ValiditySequence();
    assertEquals(der.length, read.parse(der, 0));
    assertTrue(read.complete);
    assertEquals("20250101000000", read.notBefore.getDateString());
    assertEquals("20491231235959", read.notAfter.getDateString());
    assertFalse(new ValiditySequence().parse(java.util.Arrays.copyOf(der, 20), 0) > 0);
  }

  @Test
  void cardRangeResponseWaitsForMoreDataAndFindsExtensions() {
    DerEncoder de = new DerEncoder();
    de.startSequence();
    de.writeInt(1);
    for (int i = 0; i < 8; i++) de.writeString("f" + i);
    de.startSequence();
    de.writeInt(7);
    de.endSequence();
    de.endSequence();
    byte[] der = de.toByteArray();

    CardRangeResponse partial = new CardRangeResponse();
    assertEquals(0, partial.parse(java.util.Arrays.copyOf(der, der.length - 3), 0));
    assertFalse(partial.decoded);

    CardRangeResponse crr = new CardRangeResponse();
    assertEquals(der.length, crr.parse(der, 0));
    assertTrue(crr.decoded);
    assertEquals("f7", new String(crr.actionField.content));
    assertTrue(crr.extensions.isPresent());
    DerEncoder out = new DerEncoder();
    crr.encode(out);
    assertEquals(der.length, out.toByteArray().length);
  }

  @Test
  void derNodeWalksNestedTokens() {
    DerEncoder de = new DerEncoder();
    de.startTagged((short) 0);
    de.startSequence();
    de.startTagged((short) 0);
    de.writeInt(300);
    de.endTagged();
    de.writeBytes(new byte[]{0x2b, 6, 1}, (short) 6);
    de.endSequence();
    de.endTagged();
    DerNode node = new DerNode(de.toByteArray());
    assertEquals(0xA0, node.getTag());
    DerNode seq = node.readNode().readNode();
    assertEquals(300, seq.readNode().readInt());
    assertEquals("1.3.6.1", seq.readOid());
    assertTrue(seq.isEnd());
    assertThrows(Asn1Exception.class, seq::readBytes);
  }
}
