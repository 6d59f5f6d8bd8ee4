package FenvaNex;

/** The decrypting transform of a block cipher; the modes are those of CipherBase. */
abstract class DecryptingCipherBase extends CipherBase {

  DecryptingCipherBase(byte[] iv, int inputBlockBytes, int outputBlockBytes, int mode, int padding, int feedbackBits) {
    super(iv, inputBlockBytes, outputBlockBytes, mode, padding, feedbackBits);
    decrypting = true;
  }
}
