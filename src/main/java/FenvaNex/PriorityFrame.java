/*
 * Frame type 0x2 with a five-byte payload: a 32-bit stream dependency, then a weight byte read
 * back as 0 to 255.
 */
package FenvaNex;

class PriorityFrame extends Frame {
	private int streamDependency = 0;
	private int weight = 0;

	@Override
	public byte[] encode() {
		DataBuffer buf = new DataBuffer();
		buf.writeInt(streamDependency);
		buf.writeByte(weight);

		setType(0x2);
		setPayload(buf.toByteArray());

		return super.encode();
	}

	@Override
	public void decode(byte[] data) {
		super.decode(data);
		DataBuffer buf = new DataBuffer(getPayload());
		streamDependency = buf.readInt();
		weight = buf.readByte() & 0xff;
	}

}
