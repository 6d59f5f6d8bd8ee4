/*
 * Carries a server certificate's encoded bytes, subject, issuer and status text, plus an accept
 * flag. The flag starts false and the other fields start null.
 */
package alvaria;

import java.util.EventObject;

public class MpiSSLServerAuthenticationEvent extends EventObject {

  public byte[] certEncoded;
  public String certSubject;
  public String certIssuer;
  public String status;
  public boolean accept;

  MpiSSLServerAuthenticationEvent(Object source) {
		super(source);
    certEncoded = null;
    certSubject = null;
    certIssuer = null;
    status = null;
    accept = false;

  }
}
