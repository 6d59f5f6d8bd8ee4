package alvaria;

/**
 * Fired to indicate the start of an SSL connection.
 */
public class ClientSSLServerAuthenticationEvent extends java.util.EventObject {

  /**
   * accept starts false; listeners can set it because the field is public.
   */
  public byte[] certEncoded = null;
  public String certSubject = null;
  public String certIssuer = null;
  public String status = null;
  public boolean accept = false;
  
  ClientSSLServerAuthenticationEvent(Object source) {
    super(source);
  }
  
}
