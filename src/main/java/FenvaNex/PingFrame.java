/*
 * Frame type 0x6 whose whole payload is the opaque data; flag 0x1 marks an acknowledgement.
 */
package FenvaNex;

class PingFrame extends Frame {
	private byte[] opaqueData = null;

	
	public void setOpaqueData(byte[] value) {
		opaqueData = value;
	}

	public byte[] getOpaqueData() {
		return opaqueData;
	}

	public boolean isAck() {
		return (getFlags() & 0x1) == 0x1;
	}

	public void setAck() {
		setFlags(getFlags() | 0x1);
	}

	@Override
	public byte[] encode() {
		DataBuffer buf = new DataBuffer();
		buf.writeBytes(opaqueData);

		setType(0x6);
		setPayload(buf.toByteArray());
		return super.encode();
	}

	@Override
	public void decode(byte[] data) {
		super.decode(data);
		DataBuffer buf = new DataBuffer(getPayload());
		// Takes every payload byte, so decoding accepts a payload of any length.
		opaqueData = buf.readRemaining();
	}

}
