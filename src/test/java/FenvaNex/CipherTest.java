/*
 * Checks the cipher, hash and MAC classes against fixed published answers and round trips. Keys,
 * inputs and expected outputs are written as hex text and turned into bytes by one helper. Each
 * test builds its own objects, so no state passes between tests.
 */
package FenvaNex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class CipherTest {

  /**
   * Each pair of hex characters becomes one byte, so "FF" gives 255, which the cast turns into -1.
   * An odd-length string loses its last character, and a non-hex pair makes parseInt throw
   * NumberFormatException.
   */
  private static byte[] hex(String s) {
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++) {
      b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    }
    return b;
  }

  /** Known answers of the Twofish paper (128 and 256-bit keys, zero plaintext) through CipherSpec. */
  @Test
  void cipherSpecMatchesTwofishVectors() throws Exception {
    // Each row pairs a key, 16 or 32 bytes long, with the expected ciphertext of one 16-byte block
    // of zeros.
    String[][] vectors = {
      {"00000000000000000000000000000000", "9F589F5CF6122C32B6BFEC2F2AE8C35A"},
      {"0123456789ABCDEFFEDCBA987654321000112233445566778899AABBCCDDEEFF", "37527BE0052334B89F0CFCCAE87CFA20"}};
    for (String[] v : vectors) {
      // For each row a fresh CipherSpec gets its key and a 16-byte IV before the encryptor and
      // decryptor are made. Decrypting must give the 16 zero bytes back.
      CipherSpec spec = new CipherSpec();
      spec.setKey(hex(v[0]));
      spec.setIv(new byte[16]);
      byte[] out = spec.createEncryptor().process(new byte[16], 0, 16);
      assertArrayEquals(hex(v[1]), out);
      assertArrayEquals(new byte[16], spec.createDecryptor().process(out, 0, 16));
    }
    // A 15-byte key matches neither accepted length, so setKey must reject it.
    assertThrows(CryptoException.class, () -> new CipherSpec().setKey(new byte[15]));
  }

  /** SP 800-67 triple-DES example (three keys, ECB). */
  @Test
  void block64CipherMatchesTripleDesVector() throws Exception {
    byte[] key = hex("0123456789ABCDEF23456789ABCDEF01456789ABCDEF0123");
    // The 24 ASCII bytes fill exactly three 8-byte blocks, so the output is also 24 bytes with no
    // padding. Both directions use the same constructor arguments.
    byte[] plain = "The qufck brown fox jump".getBytes(StandardCharsets.US_ASCII);
    byte[] cipher = hex("A826FD8CE53B855FCCE21C8112256FE668D5C05DD9B6B900");
    assertArrayEquals(cipher, new Block64Cipher(key, null, 2, 1, 64).process(plain, 0, plain.length));
    assertArrayEquals(plain, new Block64Decryptor(key, null, 2, 1, 64).process(cipher, 0, cipher.length));
  }

  /** CipherEngine's algorithm 13 (CBC, PKCS#7) as Client's StoreDataValidation runs it. */
  @Test
  void cipherEngineCbcRoundTripWithPadding() {
    // The text is 33 bytes: two identical 16-byte blocks plus "!". PKCS#7 adds 15 bytes to reach
    // 48.
    byte[] text = "0123456789abcdef0123456789abcdef!".getBytes(StandardCharsets.US_ASCII);
    byte[] key = hex("00112233445566778899AABBCCDDEEFF");
    CipherEngine engine = new CipherEngine(null, new Object());
    engine.setInput(text);
    engine.setEncrypt(true);
    engine.setKey(key);
    engine.setAlgorithm(13);
    engine.process();
    byte[] sealed = engine.getOutput();
    assertEquals(48, sealed.length);
    // chaining: the two equal plaintext blocks encrypt differently
    assertNotEquals(java.util.Arrays.toString(java.util.Arrays.copyOf(sealed, 16)),
        java.util.Arrays.toString(java.util.Arrays.copyOfRange(sealed, 16, 32)));
    // Only the input and the direction change here, so decryption reuses the key and algorithm 13
    // set earlier.
    engine.setInput(sealed);
    engine.setEncrypt(false);
    engine.process();
    assertArrayEquals(text, engine.getOutput());
    engine.setAlgorithm(99);
    assertThrows(EngineException.class, engine::process);
  }

  /** RFC 1320 MD4, RFC 2104 HMAC-MD5, and NTLM's DES with a 7-byte key (the LM hash of ""). */
  @Test
  void ntlmPrimitivesMatchPublishedVectors() throws Exception {
    assertArrayEquals(hex("31D6CFE0D16AE931B73C59D7E0C089C0"), CryptoProvider.hash("md4", new byte[0]));
    assertArrayEquals(hex("A448017AAF21D8525FC10AE87AA6729D"), CryptoProvider.hash("md4", "abc".getBytes(StandardCharsets.US_ASCII)));
    assertArrayEquals(hex("9294727A3638BB1C13F48EF8158BFC9D"),
        new HmacMd5(hex("0B0B0B0B0B0B0B0B0B0B0B0B0B0B0B0B")).compute("Hi There".getBytes(StandardCharsets.US_ASCII)));
    assertArrayEquals(hex("750C783E6AB0B503EAA86E310A5DB738"),
        new HmacMd5("Jefe".getBytes(StandardCharsets.US_ASCII)).compute("what do ya want for nothing?".getBytes(StandardCharsets.US_ASCII)));

    // The cipher gets mode 2 and a 7-byte key before createEncryptor is called. processInto then
    // writes one 8-byte block at offset 0 of out.
    CipherSetup des = CryptoProvider.createCipher("des");
    CryptoProvider.setMode(des, 2);
    CryptoProvider.setKey(des, new byte[7]);
    byte[] out = new byte[8];
    des.createEncryptor().processInto("KGS!@#$%".getBytes(StandardCharsets.US_ASCII), 0, 8, out, 0);
    assertArrayEquals(hex("AAD3B435B51404EE"), out);
    assertTrue(DesWeakKeys.isWeakKey(hex("0101010101010101")));
    assertTrue(DesWeakKeys.isSemiWeakKey(hex("1FE01FE00EF10EF1")));
    assertFalse(DesWeakKeys.isWeakKey(new byte[7]));
  }
}
