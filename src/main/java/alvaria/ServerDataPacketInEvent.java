package alvaria;

import java.util.EventObject;

public class ServerDataPacketInEvent extends EventObject {
  public byte[] dataPacket;

  /**
   * Only alvaria code can create it, and dataPacket starts null.
   */
  ServerDataPacketInEvent(Object source) {
    super(source);
    dataPacket = null;
  }
}
