/*
 * Frame type 0 carries stream body bytes. Flag 0x8 signals optional padding and flag 0x1 marks the
 * end of the stream.
 */
package FenvaNex;

class DataFrame extends Frame {
	private int padLength = 0;
	private byte[] data = null;

	
	/**
	 * Copies length bytes starting at offset into a new array, so later changes to value don't
	 * reach this frame; a zero length gives an empty array.
	 */
	public void setData(byte[] value, int offset, int length) {
		data = new byte[length];
		if (length > 0) {
			System.arraycopy(value, offset, data, 0, length);
		}
	}

	public int getPadLength() {
		return padLength;
	}

	public byte[] getData() {
		return data;
	}

	public boolean isEndStream() {
		return (getFlags() & 0x1) == 0x1;
	}

	public void setEndStream() {
		setFlags(getFlags() | 0x1);
	}

	@Override
	public byte[] encode() {
		DataBuffer buf = new DataBuffer();
		if (padLength > 0) {
			buf.writeByte(padLength);
			setFlags(getFlags() | 0x8);
		}

		buf.writeBytes(data);
		if (padLength > 0) {
			buf.writeBytes(new byte[padLength]);
		}

		setType(0);
		setPayload(buf.toByteArray());
		return super.encode();
	}

	@Override
	public void decode(byte[] data) {
		super.decode(data);
		DataBuffer buf = new DataBuffer(getPayload());

		// With flag 0x8 the payload is a pad-length byte, then the data, then the padding. For
		// length 10 and padLength 3 the data is 10-1-3 = 6 bytes, and the trailing padding is
		// never read.
		int dataLen = getLength();
		if ((getFlags() & 0x8) == 0x8) {
			padLength = buf.readByte() & 0xff;
			dataLen = dataLen - 1 - padLength;
			if(getPadLength() >= getLength()) {//check padlength
				throw new EngineException(1,"PROTOCOL_ERROR: Receive Data Frame with PadLength " + 
						getPadLength() + " more than dataLen " + dataLen + ".");
			}
		}

		this.data = buf.readBytes(dataLen);
	}

}
