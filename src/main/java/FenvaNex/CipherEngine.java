package FenvaNex;

/**
 * Symmetric encryption of an input by algorithm number. 13 is CipherSpec, the 128-bit block
 * cipher in CBC mode, with a zero IV (so equal input and key give equal output) and PKCS#7 padding.
 */
class CipherEngine {

  private final Object lock;
  private byte[] input = new byte[0];
  private byte[] key;
  private byte[] output = new byte[0];
  private boolean encrypt = true;
  private int algorithm;

  CipherEngine(Object listener, Object lock) {
    this.lock = lock;
  }

  void setInput(byte[] input) {
    this.input = input;
  }

  void setEncrypt(boolean encrypt) {
    this.encrypt = encrypt;
  }

  void setKey(byte[] key) {
    this.key = key;
  }

  void setAlgorithm(int algorithm) {
    this.algorithm = algorithm;
  }

  /** The raw bytes of the last process. */
  byte[] getOutput() {
    return output;
  }

  /** Encrypts or decrypts the input under the key; failures come out as EngineException. */
  void process() {
    synchronized (lock) {
      if (algorithm != 13) {
        throw new EngineException("Unsupported algorithm: " + algorithm + ".");
      }
      try {
        CipherSpec spec = new CipherSpec();
        spec.padding = 2;
        spec.setKey(key);
        spec.setIv(new byte[spec.blockSize / 8]);
        Cipher cipher = encrypt ? spec.createEncryptor() : spec.createDecryptor();
        output = cipher.process(input, 0, input.length);
      } catch (Exception e) {
        throw new EngineException(e);
      }
    }
  }
}
