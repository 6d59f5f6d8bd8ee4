/*
 * Runs a block engine, supplied by a subclass through processBlock, in one of four modes over a
 * chaining register seeded from the IV. process adds or strips padding around processInto.
 * processInto walks the data in steps: a whole block for CBC and ECB, or feedbackSize bits for OFB
 * and CFB.
 */
package FenvaNex;

import java.util.Arrays;

/**
 * A transform of a block cipher, encrypting unless decrypting is set (DecryptingCipherBase). The mode
 * (1 CBC, 2 ECB, 3 OFB, 4 CFB) runs around processBlock, which transforms the working block in place;
 * padding 2 is PKCS#7, 3 is zeros, 1 none.
 */
abstract class CipherBase implements Cipher {

  protected byte[] block;
  protected boolean keySet;
  protected boolean initialized;
  protected int mode;
  protected int padding;
  protected int feedbackSize;
  /** True in the decrypting transforms. */
  protected boolean decrypting;
  // The chaining value: the IV, then the last cipher block or feedback register.
  private final byte[] register;

  CipherBase(byte[] iv, int inputBlockBytes, int outputBlockBytes, int mode, int padding, int feedbackBits) {
    block = new byte[inputBlockBytes];
    // A null IV gives an all-zero register; a longer IV is cut to one block and a shorter one is
    // zero-filled.
    register = iv == null ? new byte[inputBlockBytes] : Arrays.copyOf(iv, inputBlockBytes);
    this.mode = mode;
    this.padding = padding;
    this.feedbackSize = feedbackBits;
  }

  protected abstract void processBlock() throws Exception;

  @Override
  public byte[] process(byte[] in, int off, int len) throws Exception {
    int size = block.length;
    byte[] data = Arrays.copyOfRange(in, off, off + len);
    if (!decrypting && (padding == 2 || padding == 3 && len % size != 0)) {
      // With 16-byte blocks, 20 bytes get 12 pad bytes of 0x0C under PKCS#7, and 32 bytes get a
      // whole extra block of 0x10. Zero padding adds nothing to whole blocks.
      int pad = size - len % size;
      data = Arrays.copyOf(data, len + pad);
      if (padding == 2) {
        Arrays.fill(data, len, data.length, (byte) pad);
      }
    }
    processInto(data, 0, data.length, data, 0);
    if (decrypting && padding == 2) {
      // The last byte gives the pad count, which must run from 1 to the block size and match every
      // pad byte.
      int pad = data.length == 0 ? 0 : data[data.length - 1] & 0xff;
      if (pad == 0 || pad > size || pad > data.length) {
        throw new CryptoException("Invalid padding.");
      }
      for (int i = data.length - pad; i < data.length; i++) {
        if (data[i] != (byte) pad) {
          throw new CryptoException("Invalid padding.");
        }
      }
      data = Arrays.copyOf(data, data.length - pad);
    }
    return data;
  }

  @Override
  public int processInto(byte[] in, int inOff, int len, byte[] out, int outOff) throws Exception {
    if (mode < 1 || mode > 4) {
      throw new CryptoException("Unsupported cipher mode " + mode + ".");
    }
    int size = block.length;
    boolean stream = mode == 3 || mode == 4;
    // Stream modes move feedbackSize/8 bytes per step, held between 1 and the block size, so 8
    // feedback bits give 1-byte steps; a short last step is allowed.
    int step = stream ? Math.max(1, Math.min(size, feedbackSize / 8)) : size;
    if (!stream && len % size != 0) {
      throw new CryptoException("The data is not a whole number of blocks.");
    }
    for (int i = 0; i < len; i += step) {
      int n = Math.min(step, len - i);
      // The segment is copied first because process passes one array as both input and output.
      byte[] segment = Arrays.copyOfRange(in, inOff + i, inOff + i + n);
      if (stream) {
        System.arraycopy(register, 0, block, 0, size);
        processBlock();
        for (int j = 0; j < n; j++) {
          out[outOff + i + j] = (byte) (segment[j] ^ block[j]);
        }
        // OFB feeds back the engine output, CFB the cipher text.
        byte[] feedback = mode == 3 ? block : decrypting ? segment : Arrays.copyOfRange(out, outOff + i, outOff + i + n);
        System.arraycopy(register, n, register, 0, size - n);
        System.arraycopy(feedback, 0, register, size - n, n);
      } else {
        System.arraycopy(segment, 0, block, 0, size);
        if (mode == 1 && !decrypting) {
          xor(block, register);
        }
        processBlock();
        if (mode == 1) {
          if (decrypting) {
            xor(block, register);
          }
          // The next CBC register is the cipher text: the input block when decrypting, the engine
          // output when encrypting.
          System.arraycopy(decrypting ? segment : block, 0, register, 0, size);
        }
        System.arraycopy(block, 0, out, outOff + i, size);
      }
    }
    return len;
  }

  private static void xor(byte[] target, byte[] value) {
    for (int i = 0; i < target.length; i++) {
      target[i] ^= value[i];
    }
  }
}
