package FenvaNex;

import java.util.Vector;

/**
 * Frame type 0x5 announces a promised stream id, followed by a header block decoded through the
 * connection's shared decoder table. Flag 0x8 adds a pad-length byte and trailing padding.
 */
class PushPromiseFrame extends Frame {
	private int padLength = 0;
	private int promisedStreamId = 0;
	private byte[] headerBlock = null;
	private Vector headers = new Vector();

	private Http2Connection connection = null;

	public Vector getHeaders() {
		return headers;
	}

	public boolean isEndHeaders() {
		return (getFlags() & 0x4) == 0x4;
	}

	public PushPromiseFrame(Http2Connection conn) {
		connection = conn;
	}

	@Override
	public byte[] encode() {
		DataBuffer buf = new DataBuffer();
		if (padLength > 0) {
			buf.writeUInt8(padLength);
			setFlags(getFlags() | 0x8);
		}
		buf.writeInt(promisedStreamId);
		buf.writeBytes(headerBlock);
		if (padLength > 0) {
			buf.writeBytes(new byte[padLength]);
		}

		setType(0x5);
		setPayload(buf.toByteArray());
		return super.encode();
	}

	@Override
	public void decode(byte[] data) {
		super.decode(data);
		DataBuffer buf = new DataBuffer(getPayload());

		// With padding, length 20 and padLength 5 leave dataLen 14: four bytes of promised stream
		// id and a 10-byte header block, with the 5 padding bytes left unread. Fewer than four
		// bytes left raises a protocol error.
		int dataLen = getLength();
		if ((getFlags() & 0x8) == 0x8) {
			padLength = buf.readByte() & 0xff;
			dataLen = dataLen - 1 - padLength;
		}
		if (dataLen < 4) {
			throw new EngineException(1, "PROTOCOL_ERROR: Received PushPromiseFrame has padLength " +
					padLength + " greater than dataLength " + getLength() + ".");
		}
		promisedStreamId = buf.readInt();
		// padding is already excluded from the header block
		headerBlock = buf.readBytes(dataLen - 4);
		headers = HeadersFrame.decodeHeaders(headerBlock, 0, headerBlock.length, connection);
	}

}
