package FenvaNex;

class PriorityFrame extends Frame {
	private int streamDependency = 0;
	private int weight = 0;

	@Override
	public byte[] encode() {
		SshBuffer buf = new SshBuffer();
		buf.writeInt(streamDependency);
		buf.writeByte(weight);

		setType(0x2);
		setPayload(buf.toByteArray());

		return super.encode();
	}

	@Override
	public void decode(byte[] data) {
		super.decode(data);
		SshBuffer buf = new SshBuffer(getPayload());
		streamDependency = buf.readInt();
		weight = buf.readByte() & 0xff;
	}

}
