package FenvaNex;

/** A certificate or XML signature failure. */
public class CertException extends Asn1Exception {

  public CertException(String message) {
    super(message);
  }

  public CertException(int code, String message) {
    super(code, message);
  }
}
