package FenvaNex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateInfoTest {
  static KeyPair caKeys;
  static KeyPair leafKeys;
  static X509Certificate ca;
  static X509Certificate leaf;

  @BeforeAll
  static void makeCertificates() throws Exception {
    caKeys = TestCerts.keys("RSA", 2048);
    leafKeys = TestCerts.keys("RSA", 2048);
    ca = TestCerts.selfSigned("CN=Test CA,O=Org", caKeys, -10, 100);
    leaf = TestCerts.cert("CN=Leaf,O=Org", leafKeys, "CN=Test CA,O=Org", caKeys.getPrivate(), -1, 30);
  }

  @Test
  void derAndPemCertificatesGiveNamesDatesAndExtensions() throws Exception {
    CertificateInfo der = new CertificateInfo(leaf.getEncoded());
    assertEquals("CN=Leaf, O=Org", der.getSubjectName());
    assertEquals("CN=Test CA, O=Org", der.getIssuerName());
    assertEquals(DateUtil.parse(der.getValidTo()).getTime() / 1000, leaf.getNotAfter().getTime() / 1000);
    assertEquals(0, der.checkValidity());
    assertEquals("Leaf", der.getCommonName());
    assertEquals("Org", der.getOrganization());
    assertEquals("a.example, 10.0.0.1", der.getSubjectAltNames());
    assertEquals("DNS:a.example, IP:10.0.0.1", der.getSubjectAltNameText());
    assertEquals(0xA0, der.getKeyUsageBits());
    assertEquals(1, der.getKeyAlgorithmCode());
    assertEquals(2048, der.getKeyLength());
    assertFalse(der.isSelfSigned());
    assertArrayEquals(leaf.getEncoded(), der.getRawCert());

    CertificateInfo pem = new CertificateInfo(ByteUtil.toPem(ca.getEncoded(), "CERTIFICATE"));
    assertEquals("CN=Test CA, O=Org", pem.getSubjectName());
    assertTrue(pem.isSelfSigned());
    assertEquals(ca, pem.getX509Certificate());

    CertificateInfo set = new CertificateInfo();
    set.setCertificate(leaf);
    assertEquals("CN=Leaf, O=Org", set.getSubjectName());
  }

  @Test
  void signatureCheckRefusesAnExpiredSigner() throws Exception {
    XmlSignatureVerifier.checkCertificateValidity(Base64.getEncoder().encode(leaf.getEncoded()), false);
    byte[] old = Base64.getEncoder().encode(TestCerts.selfSigned("CN=Old", leafKeys, -20, -10).getEncoded());
    assertEquals(535, assertThrows(CertException.class,
        () -> XmlSignatureVerifier.checkCertificateValidity(old, false)).getCode());
  }

  @Test
  void checkValidityTellsExpiredAndNotYetValid() throws Exception {
    KeyPair keys = TestCerts.keys("EC", 256);
    assertEquals(1, new CertificateInfo(TestCerts.selfSigned("CN=Old", keys, -20, -10).getEncoded()).checkValidity());
    assertEquals(-1, new CertificateInfo(TestCerts.selfSigned("CN=New", keys, 10, 20).getEncoded()).checkValidity());
  }

  @Test
  void pfxFileGivesTheKeyAndChain(@TempDir Path dir) throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(null, null);
    ks.setKeyEntry("mine", leafKeys.getPrivate(), "pw".toCharArray(), new Certificate[]{leaf, ca});
    Path file = dir.resolve("store.pfx");
    try (java.io.OutputStream out = Files.newOutputStream(file)) {
      ks.store(out, "pw".toCharArray());
    }
    byte[] name = file.toString().getBytes(StandardCharsets.UTF_8);

    CertificateInfo pfx = new CertificateInfo(2, name, "pw", "*");
    assertEquals("CN=Leaf, O=Org", pfx.getSubjectName());
    assertTrue(pfx.hasPrivateKey());
    assertEquals(leafKeys.getPrivate(), pfx.getPrivateKey());
    assertEquals(2, pfx.getCertChain().length);
    assertEquals(2, pfx.getFullChain("").length);
    assertEquals("mine", pfx.getFriendlyName());
    assertTrue(pfx.getPemCertificateChain().startsWith("-----BEGIN PRIVATE KEY-----"));

    EngineException bad = assertThrows(EngineException.class, () -> new CertificateInfo(2, name, "wrong", "*"));
    assertTrue(bad.getMessage().startsWith("Unable to open"));
    assertThrows(EngineException.class, () -> new CertificateInfo(2, name, "pw", "CN=Nobody"));
    assertThrows(EngineException.class, () -> new CertificateInfo(2, "/no/such.pfx".getBytes(), "pw", "*"));
  }

  @Test
  void jksBlobSelectsBySubject() throws Exception {
    KeyStore ks = KeyStore.getInstance("JKS");
    ks.load(null, null);
    ks.setKeyEntry("leaf", leafKeys.getPrivate(), "pw".toCharArray(), new Certificate[]{leaf, ca});
    ks.setCertificateEntry("root", ca);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ks.store(out, "pw".toCharArray());

    CertificateInfo root = new CertificateInfo(5, out.toByteArray(), "pw", "CN=Test CA, O=Org");
    assertEquals("CN=Test CA, O=Org", root.getSubjectName());
    assertFalse(root.hasPrivateKey());
    assertTrue(new CertificateInfo(5, out.toByteArray(), "pw", "*").hasPrivateKey());
  }

  @Test
  void pemKeyJoinsItsCertificate() throws Exception {
    KeyPair keys = TestCerts.keys("EC", 256);
    X509Certificate cert = TestCerts.selfSigned("CN=Ec", keys, -1, 1);
    String pem = new String(ByteUtil.toPem(keys.getPrivate().getEncoded(), "PRIVATE KEY"))
        + new String(ByteUtil.toPem(cert.getEncoded(), "CERTIFICATE"));
    CertificateInfo info = new CertificateInfo(pem.getBytes(StandardCharsets.US_ASCII));
    assertTrue(info.hasPrivateKey());
    assertEquals(3, info.getKeyAlgorithmCode());
    assertEquals(keys.getPublic(), new CertificateInfo(ByteUtil.fromText(info.getPemKeyText())).getPublicKey());
  }
}
