/*
 * Checks the Authorization header that DigestAuth builds. Each test sets credentials and the
 * request, parses a challenge, then inspects the string from buildHeader. The first test fixes the
 * random client nonce through reflection, so the computed response can be compared with a fixed
 * value.
 */
package FenvaNex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import org.junit.jupiter.api.Test;

class DigestAuthTest {

  /** The worked example of RFC 2617, section 3.5. */
  @Test
  void buildsTheRfc2617Response() throws Exception {
    DigestAuth auth = new DigestAuth();
    auth.setCredentials("Mufasa", "Circle Of Life");
    auth.setRequest("GET", "/dir/index.html", null);
    auth.parseChallenge("Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", "
        + "nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"");
    // The client nonce is random; the RFC's is put in its place.
    Field cnonce = DigestAuth.class.getDeclaredField("cnonce");
    // The field is private, so it has to be made accessible before set is called on it.
    cnonce.setAccessible(true);
    cnonce.set(auth, "0a4f113b");

    String header = auth.buildHeader();
    // The challenge offers qop values auth and auth-int, and the header is expected to name auth.
    assertTrue(header.startsWith("Digest username=\"Mufasa\", realm=\"testrealm@host.com\", qop=\"auth\""), header);
    assertTrue(header.contains(", nc=00000001, cnonce=\"0a4f113b\""), header);
    assertTrue(header.contains(", response=\"6629fae49393a05397450978507c4ef1\""), header);
    assertTrue(header.endsWith(", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\""), header);
  }

  /** A last parameter without quotes keeps its last character. */
  @Test
  void readsAnUnquotedLastParameter() {
    DigestAuth auth = new DigestAuth();
    auth.setCredentials("Mufasa", "Circle Of Life");
    auth.setRequest("GET", "/", null);
    auth.parseChallenge("Digest realm=\"r\", nonce=\"n\", algorithm=MD5");
    // algorithm comes back quoted even though the challenge left it bare, and uri and nonce follow
    // it in that order.
    assertTrue(auth.buildHeader().contains(", algorithm=\"MD5\", uri=\"/\", nonce=\"n\","));
  }
}
