/*
 * Event for the listener's dataPacketOut callback; its dataPacket bytes start null and are set
 * after construction.
 */
package alvaria;

import java.util.EventObject;

public class MpiDataPacketOutEvent extends EventObject {

  public byte[] dataPacket;

  MpiDataPacketOutEvent(Object source) {
		super(source);
    dataPacket = null;

  }
}
