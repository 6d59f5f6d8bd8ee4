/*
 * Frame type 0x3 whose payload is a single 32-bit error code, written and read as four bytes.
 */
package FenvaNex;

class RstStreamFrame extends Frame {
	private int errorCode = 0;

	
	public void setErrorCode(int value) {
		errorCode = value;
	}

	public int getErrorCode() {
		return errorCode;
	}

	@Override
	public byte[] encode() {
		DataBuffer buf = new DataBuffer();
		buf.writeInt(errorCode);

		setType(0x3);
		setPayload(buf.toByteArray());

		return super.encode();
	}

	@Override
	public void decode(byte[] data) {
		super.decode(data);
		DataBuffer buf = new DataBuffer(getPayload());
		errorCode = buf.readInt();
	}

}
