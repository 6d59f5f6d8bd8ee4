/*
 * Frame type 0x7 whose payload is the last stream id, a 32-bit error code, and any remaining bytes
 * as debug data.
 */
package FenvaNex;

class GoAwayFrame extends Frame {
	private int lastStreamId = 0;
	private int errorCode = 0;
	private byte[] debugData = null;

	public int getLastStreamId() {
		return lastStreamId;
	}

	public int getErrorCode() {
		return errorCode;
	}
	
	public byte[] getDebugData() {
		return debugData;
	}
	
	
	@Override
	public byte[] encode() {
		DataBuffer buf = new DataBuffer();
		buf.writeInt(lastStreamId);
		buf.writeInt(errorCode);
		if (debugData != null) {
			buf.writeBytes(debugData);
		}

		setType(0x7);
		setPayload(buf.toByteArray());

		return super.encode();
	}

	@Override
	public void decode(byte[] data) {
		super.decode(data);
		DataBuffer buf = new DataBuffer(getPayload());
		lastStreamId = buf.readInt();
		errorCode = buf.readInt();
		// debugData stays null when the payload holds only the eight fixed bytes.
		if (buf.remaining() > 0) {
			debugData = buf.readRemaining();
		}
	}

}
