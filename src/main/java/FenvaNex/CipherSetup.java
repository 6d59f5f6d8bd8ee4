/*
 * Sets up DES or RC4 by name and builds transforms on the platform's javax.crypto ciphers. DES
 * gets 64-bit blocks and keys, CBC by default. RC4 has a legal key range of 40 to 1024 bits, 128
 * when generated, and keeps a zero block size. The transforms use NoPadding and only update, never
 * finishing the platform cipher, so its state carries across calls.
 */
package FenvaNex;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** A platform cipher by name ("rc4", "des"), set up through CryptoProvider. */
class CipherSetup extends CipherSpecBase {

  /**
   * Indexed by mode number; slot 0 is never reached, because modes outside 1 to 4 are rejected
   * first.
   */
  private static final String[] MODES = {null, "CBC", "ECB", "OFB", "CFB"};

  private final boolean des;
  /** The direction asked for (1 encrypt); createEncryptor or createDecryptor gives the transform. */
  int direction = 1;

  CipherSetup(String name) throws CryptoException {
    des = name.equalsIgnoreCase("des");
    if (des) {
      legalKeySizes = new KeySizeRange[]{new KeySizeRange(64, 64, 0)};
      blockSize = 64;
      keySize = 64;
      mode = 1;
    } else if (name.equalsIgnoreCase("rc4")) {
      legalKeySizes = new KeySizeRange[]{new KeySizeRange(40, 1024, 8)};
      keySize = 128;
    } else {
      throw new CryptoException("Unsupported cipher: " + name + ".");
    }
    // The block size stays 0 for RC4, so its legal block range and feedback size are 0 too.
    legalBlockSizes = new KeySizeRange[]{new KeySizeRange(blockSize, blockSize, 0)};
    feedbackSize = blockSize;
    padding = 1;
  }

  /** For DES a 7-byte key is spread over 8 bytes with parity bits, and a longer one is cut to 8. */
  @Override
  public void setKey(byte[] key) throws CryptoException {
    if (des && key.length == 7) {
      long bits = 0;
      for (byte b : key) {
        bits = bits << 8 | (b & 0xff);
      }
      key = new byte[8];
      for (int i = 0; i < 8; i++) {
        // The 56 key bits are cut into eight 7-bit groups from the top. Each group is shifted left
        // and given a low bit that makes its count of ones odd, so 0 becomes 0x01 and 0x7F becomes
        // 0xFE.
        int v = (int) (bits >>> (49 - 7 * i)) & 0x7F;
        key[i] = (byte) (v << 1 | ~Integer.bitCount(v) & 1);
      }
    } else if (des && key.length > 8) {
      key = Arrays.copyOf(key, 8);
    }
    super.setKey(key);
  }

  @Override
  public Cipher newEncryptor(byte[] key, byte[] iv) throws CryptoException {
    return transform(javax.crypto.Cipher.ENCRYPT_MODE, key, iv);
  }

  @Override
  public Cipher newDecryptor(byte[] key, byte[] iv) throws CryptoException {
    return transform(javax.crypto.Cipher.DECRYPT_MODE, key, iv);
  }

  @Override
  public void generateKey() throws CryptoException {
    setKey(CryptoProvider.randomBytes(keySize / 8));
  }

  @Override
  public void generateIv() throws CryptoException {
    setIv(CryptoProvider.randomBytes(blockSize / 8));
  }

  // The platform cipher, run with update() so that a stream continues across calls.
  private Cipher transform(int operation, byte[] key, byte[] iv) throws CryptoException {
    try {
      final javax.crypto.Cipher cipher;
      if (des) {
        if (mode < 1 || mode > 4) {
          throw new CryptoException("Unsupported cipher mode " + mode + ".");
        }
        cipher = javax.crypto.Cipher.getInstance("DES/" + MODES[mode] + "/NoPadding");
        // ECB takes no IV, so mode 2 passes no parameters.
        cipher.init(operation, new SecretKeySpec(key, "DES"), mode == 2 ? null : new IvParameterSpec(iv));
      } else {
        cipher = javax.crypto.Cipher.getInstance("ARCFOUR");
        cipher.init(operation, new SecretKeySpec(key, "ARCFOUR"));
      }
      return new Cipher() {
        @Override
        public byte[] process(byte[] in, int off, int len) {
          byte[] out = cipher.update(in, off, len);
          // update returns null when it has no output yet, such as DES input short of a block; an
          // empty array is returned instead.
          return out == null ? new byte[0] : out;
        }

        @Override
        public int processInto(byte[] in, int inOff, int len, byte[] out, int outOff) throws Exception {
          return cipher.update(in, inOff, len, out, outOff);
        }
      };
    } catch (GeneralSecurityException e) {
      throw new CryptoException("Could not create the cipher: " + EngineException.describe(e), e);
    }
  }
}
