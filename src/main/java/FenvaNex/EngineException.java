package FenvaNex;

/**
 * The engines' exception: a message and a numeric error code. Unchecked, so that it passes
 * through constructors and property accessors that declare nothing.
 */
public class EngineException extends RuntimeException {

  private final int code;

  public EngineException(String message) {
    this(null, 0, message);
  }

  public EngineException(int code, String message) {
    this(null, code, message);
  }

  public EngineException(Throwable cause) {
    this(cause, cause instanceof EngineException ? ((EngineException) cause).getCode() : 0, describe(cause));
  }

  public EngineException(Throwable cause, int code, String message) {
    super(message, cause);
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  /** The throwable's message, or its class name when it has none. */
  public static String describe(Throwable t) {
    if (t == null) {
      return "";
    }
    String message = t.getMessage();
    return message == null || message.length() == 0 ? t.getClass().getName() : message;
  }
}
