package alvaria;

/**
 * The base interface for events fired by client.
 */
public interface ClientEventListener extends java.util.EventListener {

  /**
   * Fired when a data packet is received from the server.
   */
  public void dataPacketIn(ClientDataPacketInEvent e);
  
  /**
   * Fired when a datapacket is ready to be sent to the remote host.
   */
  public void dataPacketOut(ClientDataPacketOutEvent e);
  
  /**
   * Information about errors during data delivery.
   */
  public void error(ClientErrorEvent e);
  
  /**
   * This event is fired for every log message.
   */
  public void log(ClientLogEvent e);
  
  /**
   * Fired to indicate the start of an SSL connection.
   */
  public void SSLServerAuthentication(ClientSSLServerAuthenticationEvent e);
  
  /**
   * Shows the progress of the secure connection.
   */
  public void SSLStatus(ClientSSLStatusEvent e);
  
}
