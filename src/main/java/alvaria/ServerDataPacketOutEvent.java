package alvaria;

import java.util.EventObject;

public class ServerDataPacketOutEvent extends EventObject {
  public byte[] dataPacket;

  /**
   * Only alvaria code can create it, and dataPacket starts null.
   */
  ServerDataPacketOutEvent(Object source) {
    super(source);
    dataPacket = null;
  }
}
