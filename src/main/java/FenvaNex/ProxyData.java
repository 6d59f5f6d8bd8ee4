package FenvaNex;

/**
 * The engines' live proxy settings. As a ProxyDelegate and a ProxySettings it serves the getProxy
 * of every bean.
 */
public class ProxyData extends ProxyDelegate {

  public ProxyData() {
  }

  public ProxyData(ProxySettings other) {
    super(other);
  }
}
