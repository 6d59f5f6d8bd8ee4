/*
 * No-op ClientEventListener. Each of the six callbacks, covering data packets, errors, logs and
 * SSL events, discards its event, so a subclass overrides only the ones it needs.
 */
package alvaria;

public class DefaultClientEventListener implements ClientEventListener {

  public DefaultClientEventListener() {
    
  }

  /* ClientEventListener implementation */
  public void dataPacketIn(ClientDataPacketInEvent e) { }
  public void dataPacketOut(ClientDataPacketOutEvent e) { }
  public void error(ClientErrorEvent e) { }
  public void log(ClientLogEvent e) { }
  public void SSLServerAuthentication(ClientSSLServerAuthenticationEvent e) { }
  public void SSLStatus(ClientSSLStatusEvent e) { }
  
}
