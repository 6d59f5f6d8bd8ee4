/*
 * Base HTTP/2 frame: a nine-byte header holding a 24-bit payload length, a type byte, a flags byte
 * and a 32-bit stream id, followed by the payload. In encode, subclasses set the type and payload
 * before calling up. In decode, they call up first and then parse getPayload.
 */
package FenvaNex;

class Frame {
	private int length = 0;
	private int type = 0;
	private int flags = 0;
	private int streamId = 0;

	private byte[] payload = null;

	public int getLength() {
		return length;
	}

	public int getType() {
		return type;
	}

	public int getFlags() {
		return flags;
	}

	public int getStreamId() {
		return streamId;
	}

	public byte[] getPayload() {
		return payload;
	}

	public void setType(int value) {
		type = value;
	}

	public void setFlags(int value) {
		flags = value;
	}

	public void setStreamId(int value) {
		streamId = value;
	}

	public void setPayload(byte[] value) {
		payload = value;
	}

	public byte[] encode() {
		DataBuffer buf = new DataBuffer();
		// A placeholder, patched with the real payload size once the payload has been written.
		buf.writeInt24(0); // length
		buf.writeByte(type);
		buf.writeByte(flags);
		buf.writeInt(streamId);
		if (payload != null) {
			buf.writeBytes(payload);
		}

		// set length
		buf.putInt24(0, payload == null ? 0 : payload.length);

		return buf.toByteArray();
	}

	public void decode(byte[] data) {
		DataBuffer buf = new DataBuffer(data);
		length = buf.readInt24();
		type = buf.readByte() & 0xff;
		flags = buf.readByte() & 0xff;
		streamId = buf.readInt();
		payload = buf.readBytes(length);
	}

}
