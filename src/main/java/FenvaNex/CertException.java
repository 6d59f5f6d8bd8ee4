package FenvaNex;

/** A certificate or XML signature failure. */
public class CertException extends EngineException {

  public CertException(String message) {
    super(message);
  }

  public CertException(int code, String message) {
    super(code, message);
  }
}
