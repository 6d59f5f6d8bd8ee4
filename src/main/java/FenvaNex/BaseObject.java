package FenvaNex;

/** The base of the engines' value objects. */
public abstract class BaseObject implements Cloneable {

  public static final byte[] EMPTY_BYTES = new byte[0];

  public BaseObject() {
  }

  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
