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
		SshBuffer buf = new SshBuffer();
		buf.writeInt(errorCode);

		setType(0x3);
		setPayload(buf.toByteArray());

		return super.encode();
	}

	@Override
	public void decode(byte[] data) {
		super.decode(data);
		SshBuffer buf = new SshBuffer(getPayload());
		errorCode = buf.readInt();
	}

}
