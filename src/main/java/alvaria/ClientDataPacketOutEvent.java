package alvaria;

/**
 * Fired when a datapacket is ready to be sent to the remote host.
 */
public class ClientDataPacketOutEvent extends java.util.EventObject {

  /**
   * Null until filled in; the package-private constructor leaves it unset.
   */
  public byte[] dataPacket = null;
  
  ClientDataPacketOutEvent(Object source) {
    super(source);
  }
  
}
