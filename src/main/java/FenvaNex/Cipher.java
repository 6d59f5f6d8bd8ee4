package FenvaNex;

/** A stateful cipher transform: each call continues where the last one ended. */
interface Cipher {

  /** Transforms len bytes of in from off, with the padding of the transform, and returns the result. */
  byte[] process(byte[] in, int off, int len) throws Exception;

  /** Transforms len bytes (whole blocks) into out at outOff; returns the number of bytes written. */
  int processInto(byte[] in, int inOff, int len, byte[] out, int outOff) throws Exception;
}
