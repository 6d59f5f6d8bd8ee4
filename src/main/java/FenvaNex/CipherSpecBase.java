package FenvaNex;

/**
 * A symmetric algorithm: its legal sizes, mode (1 CBC, 2 ECB, 3 OFB, 4 CFB), padding
 * (1 none, 2 PKCS#7, 3 zeros), key and IV, and the transforms made from them.
 */
abstract class CipherSpecBase {

  protected KeySizeRange[] legalKeySizes;
  protected KeySizeRange[] legalBlockSizes;
  protected int blockSize;
  protected int feedbackSize;
  protected int keySize;
  protected int mode;
  protected int padding;
  protected byte[] key;
  protected byte[] iv;

  public abstract Cipher newEncryptor(byte[] key, byte[] iv) throws CryptoException;

  public abstract Cipher newDecryptor(byte[] key, byte[] iv) throws CryptoException;

  public abstract void generateKey() throws CryptoException;

  public abstract void generateIv() throws CryptoException;

  /** Sets the key; its size must be one of the legal key sizes. */
  public void setKey(byte[] key) throws CryptoException {
    for (KeySizeRange range : legalKeySizes) {
      if (range.allows(key.length * 8)) {
        this.key = key.clone();
        keySize = key.length * 8;
        return;
      }
    }
    throw new CryptoException("Invalid key size: " + key.length * 8 + " bits.");
  }

  /** Sets the IV, one block long. */
  public void setIv(byte[] iv) throws CryptoException {
    if (iv.length != blockSize / 8) {
      throw new CryptoException("Invalid IV size: " + iv.length * 8 + " bits.");
    }
    this.iv = iv.clone();
  }

  /** An encryptor on the key and IV set, each generated first when missing. */
  public Cipher createEncryptor() throws CryptoException {
    prepare();
    return newEncryptor(key, iv);
  }

  /** A decryptor on the key and IV set, each generated first when missing. */
  public Cipher createDecryptor() throws CryptoException {
    prepare();
    return newDecryptor(key, iv);
  }

  private void prepare() throws CryptoException {
    if (key == null) {
      generateKey();
    }
    if (iv == null) {
      generateIv();
    }
  }
}
