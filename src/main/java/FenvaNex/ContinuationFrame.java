/*
 * Carries a header-block fragment as frame type 0x9. Decoding takes the whole payload as the block
 * and turns it into header fields through the connection's shared decoder table, so fragments must
 * be decoded in the order they arrive.
 */
package FenvaNex;

import java.util.Vector;

class ContinuationFrame extends Frame {
	private byte[] headerBlock = null;
	private Vector headers = new Vector();

	private Http2Connection connection = null;

	public Vector getHeaders() {
		return headers;
	}

	public boolean isEndHeaders() {
		return (getFlags() & 0x4) == 0x4;
	}

	public ContinuationFrame(Http2Connection conn) {
		connection = conn;
	}

	@Override
	public byte[] encode() {
		DataBuffer buf = new DataBuffer();
		buf.writeBytes(headerBlock);

		setType(0x9);
		setPayload(buf.toByteArray());

		return super.encode();
	}

	@Override
	public void decode(byte[] data) {
		super.decode(data);

		DataBuffer buf = new DataBuffer(getPayload());
		headerBlock = buf.readRemaining();
		headers = HeadersFrame.decodeHeaders(headerBlock, 0, getLength(), connection);
	}

}
