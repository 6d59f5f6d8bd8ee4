package alvaria;

/**
 * Fired when a data packet is received from the server.
 */
public class ClientDataPacketInEvent extends java.util.EventObject {

  /**
   * Null until filled in; the package-private constructor leaves it unset.
   */
  public byte[] dataPacket = null;
  
  ClientDataPacketInEvent(Object source) {
    super(source);
  }
  
}
