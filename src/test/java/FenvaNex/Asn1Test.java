package FenvaNex;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class Asn1Test {

  /** A truncated certificate is refused, not read short. */
  @Test
  void truncatedCertificateIsRefused() throws Exception {
    byte[] der = TestCerts.selfSigned("CN=Root,O=Test", TestCerts.keys("RSA", 2048), -1, 30).getEncoded();
    assertThrows(CertException.class, () -> new CertificateX509().decode(Arrays.copyOf(der, 100)));
  }
}
