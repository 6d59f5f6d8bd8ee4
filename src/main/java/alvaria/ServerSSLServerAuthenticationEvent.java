/*
 * Carries a server certificate's encoded bytes, subject, issuer and status to the
 * SSLServerAuthentication callback. accept starts false and is a public field the listener can
 * set.
 */
package alvaria;

import java.util.EventObject;

public class ServerSSLServerAuthenticationEvent extends EventObject {
  public byte[] certEncoded;
  public String certSubject;
  public String certIssuer;
  public String status;
  public boolean accept;

  ServerSSLServerAuthenticationEvent(Object source) {
    super(source);
    certEncoded = null;
    certSubject = null;
    certIssuer = null;
    status = null;
    accept = false;
  }
}
