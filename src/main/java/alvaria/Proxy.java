/*
 * Exposes proxy server, port, user, password, authentication scheme, SSL mode and auto-detect
 * settings, so callers deal only with this package's exception type. The three public constructors
 * each create their own settings object. The package-private constructor adopts an existing one,
 * which is how ProxyList views the settings it stores. clone wraps a clone of the settings in a
 * new Proxy, so the new Proxy does not hold the same settings object.
 */
package alvaria;

import FenvaNex.CertException;
import FenvaNex.ProxySettings;

/**
 * Thin wrapper over a ProxySettings delegate. Every getter and setter forwards to it, and each
 * setter rethrows CertException as AlvaRiaException.
 */
public class Proxy implements Cloneable {

  /**
   * The auth and ps groups both number from 0, so a bare value such as 3 could be authNone or
   * psTunnel; the value alone doesn't say which group it belongs to.
   */
  public static final int authBasic = 0;
  public static final int authDigest = 1;
  public static final int authProprietary = 2;
  public static final int authNone = 3;
  public static final int authNtlm = 4;
  public static final int authNegotiate = 5;
  public static final int psAutomatic = 0;
  public static final int psAlways = 1;
  public static final int psNever = 2;
  public static final int psTunnel = 3;

  /**
   * Every constructor assigns this field, and every accessor reads or writes through it with no
   * state of its own.
   */
  private ProxySettings delegate = null;

  public Proxy() {
    delegate = new ProxySettings();
  }

  public Proxy(String server, int port) {
    delegate = new ProxySettings(server, port);
  }

  public Proxy(String server, int port, String user, String password) {
    delegate = new ProxySettings(server, port, user, password);
  }

  /**
   * Package-private. It stores the given settings as they are, so changes made through this Proxy
   * are seen by anyone else holding them.
   */
  Proxy(ProxySettings settings) {
    delegate = settings;
  }

  /**
   * Returns the held settings object itself rather than a copy, so ProxyList can store it, and
   * changes made through either side are seen by both.
   */
  ProxySettings getDelegate() {
    return delegate;
  }

  public int getAuthScheme() {
    return delegate.getAuthScheme();
  }

  public void setAuthScheme(int v) throws AlvaRiaException {
    try {
      delegate.setAuthScheme(v);
    }
    catch (CertException e) {
      throw new AlvaRiaException(e);
    }
  }

  public boolean getAutoDetect() {
    return delegate.getAutoDetect();
  }

  public void setAutoDetect(boolean v) throws AlvaRiaException {
    try {
      delegate.setAutoDetect(v);
    }
    catch (CertException e) {
      throw new AlvaRiaException(e);
    }
  }

  public String getPassword() {
    return delegate.getPassword();
  }

  public void setPassword(String v) throws AlvaRiaException {
    try {
      delegate.setPassword(v);
    }
    catch (CertException e) {
      throw new AlvaRiaException(e);
    }
  }

  public int getPort() {
    return delegate.getPort();
  }

  public void setPort(int v) throws AlvaRiaException {
    try {
      delegate.setPort(v);
    }
    catch (CertException e) {
      throw new AlvaRiaException(e);
    }
  }

  public String getServer() {
    return delegate.getServer();
  }

  public void setServer(String v) throws AlvaRiaException {
    try {
      delegate.setServer(v);
    }
    catch (CertException e) {
      throw new AlvaRiaException(e);
    }
  }

  public int getSSL() {
    return delegate.getSSL();
  }

  public void setSSL(int v) throws AlvaRiaException {
    try {
      delegate.setSSL(v);
    }
    catch (CertException e) {
      throw new AlvaRiaException(e);
    }
  }

  public String getUser() {
    return delegate.getUser();
  }

  public void setUser(String v) throws AlvaRiaException {
    try {
      delegate.setUser(v);
    }
    catch (CertException e) {
      throw new AlvaRiaException(e);
    }
  }

  /**
   * ProxyList.addAll inserts the result of this method instead of the caller's Proxy, and falls
   * back to the original when it throws CloneNotSupportedException.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    return new Proxy((ProxySettings) delegate.clone());
  }

}
