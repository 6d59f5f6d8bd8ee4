package FenvaNex;

class WindowUpdateFrame extends Frame {
	private int windowSizeIncrement = 0;

	public void setWindowSizeIncrement(int value) {
		windowSizeIncrement = value;
	}

	public int getWindowSizeIncrement() {
		return windowSizeIncrement;
	}

	@Override
	public byte[] encode() {
		SshBuffer buf = new SshBuffer();
		buf.writeInt(windowSizeIncrement);

		setType(0x8);
		setPayload(buf.toByteArray());
		return super.encode();
	}

	@Override
	public void decode(byte[] data) {
		super.decode(data);
		SshBuffer buf = new SshBuffer(getPayload());
		windowSizeIncrement = buf.readInt();
	}

}
