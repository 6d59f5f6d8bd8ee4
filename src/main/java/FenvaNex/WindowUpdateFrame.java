package FenvaNex;

/**
 * Frame type 0x8 whose payload is one 32-bit window size increment, written by encode and read
 * back by decode.
 */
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
		DataBuffer buf = new DataBuffer();
		buf.writeInt(windowSizeIncrement);

		setType(0x8);
		setPayload(buf.toByteArray());
		return super.encode();
	}

	@Override
	public void decode(byte[] data) {
		super.decode(data);
		DataBuffer buf = new DataBuffer(getPayload());
		windowSizeIncrement = buf.readInt();
	}

}
