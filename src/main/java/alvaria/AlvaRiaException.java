package alvaria;

import FenvaNex.EngineException;

/** The exception of the public beans: the engine's message and code. */
public class AlvaRiaException extends Exception {

  private final int code;

  public AlvaRiaException(EngineException e) {
    super(e.getMessage(), e);
    this.code = e.getCode();
  }

  public int getCode() {
    return code;
  }
}
