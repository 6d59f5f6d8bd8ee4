/*
 * Event for the listener's dataPacketIn callback; its dataPacket bytes start null and are set
 * after construction.
 */
package alvaria;

import java.util.EventObject;

public class MpiDataPacketInEvent extends EventObject {

  public byte[] dataPacket;

  MpiDataPacketInEvent(Object source) {
		super(source);
    dataPacket = null;

  }
}
