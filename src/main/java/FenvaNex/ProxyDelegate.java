package FenvaNex;

/** ProxySettings as the 3-D Secure 1.0.2 engine hands them out. */
public class ProxyDelegate extends ProxySettings {

  public ProxyDelegate() {
  }

  public ProxyDelegate(ProxySettings other) {
    super(other);
  }
}
