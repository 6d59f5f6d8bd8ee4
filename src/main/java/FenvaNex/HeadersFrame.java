/*
 * Encodes and decodes HPACK header blocks and the type 0x1 frame that carries them. Sending builds
 * the block from the connection's header list against the client's encoder table. Receiving, which
 * the continuation and push-promise frames also use, reads each representation and updates the
 * client's decoder table, so blocks must be handled in order.
 */
package FenvaNex;

import java.util.Vector;

class HeadersFrame extends Frame {
	private static final String[] connectionHeaders = {
		"connection", "keep-alive", "proxy-connection", "transfer-encoding", "upgrade"
	};

	private boolean huffmanEncode = true;

	private int padLength = 0;
	private int weight = 0;
	private int streamDependency = 0;

	private Vector headers = new Vector();

	private Http2Connection connection = null;

	public void setHuffmanEncode(boolean value) {
		huffmanEncode = value;
	}

	public Vector getHeaders() {
		return headers;
	}

	public boolean isEndStream() {
		return (getFlags() & 0x1) == 0x1;
	}

	public boolean isEndHeaders() {
		return (getFlags() & 0x4) == 0x4;
	}

	public boolean hasPriority() {
		return (getFlags() & 0x20) == 0x20;
	}

	public void setEndStreamFlag() {
		setFlags(getFlags() | 0x1);
	}

	public void setEndHeadersFlag() {
		setFlags(getFlags() | 0x4);
	}

	public HeadersFrame(Http2Connection conn) {
		connection = conn;
	}

	/**
	 * True for connection-scoped names, and for te unless its value is trailers: ("te","gzip")
	 * gives true and ("TE","trailers") gives false.
	 */
	public static boolean isConnectionSpecific(String name, String value) {
		for (int i = 0; i < connectionHeaders.length; i++) {
			if (name.equalsIgnoreCase(connectionHeaders[i])) {
				return true;
			}
			else if (name.equalsIgnoreCase("te") && !value.equalsIgnoreCase("trailers")) {
				return true;
			}
		}
		return false;
	}

	@Override
	public byte[] encode() {
		DataBuffer buf = new DataBuffer();
		// The payload order is the pad length, then the dependency and weight when flag 0x20 is
		// set, then the header block, then zero padding.
		if (padLength > 0) {
			buf.writeUInt8(padLength);
			setFlags(getFlags() | 0x8);
		}
		if (hasPriority()) {
			buf.writeInt(streamDependency);
			buf.writeUInt8(weight);
		}
		buf.writeBytes(encodeHeaders(huffmanEncode, connection.headers, connection.getClient().getEncoderTable(), connection.getClient().getNeverIndexHeaders()));
		if (padLength > 0) {
			buf.writeBytes(new byte[padLength]);
		}

		setType(0x1);
		setPayload(buf.toByteArray());
		return super.encode();
	}

	@Override
	public void decode(byte[] data) {
		super.decode(data);
		DataBuffer buf = new DataBuffer(getPayload());

		if ((getFlags() & 0x8) == 0x8) {
			padLength = buf.readByte() & 0xff;
			if(padLength >= getLength()) {
				throw new EngineException(1,"PROTOCOL_ERROR: Received HeadersFrame has padLength greater than dataLength");
			}
		}
		if (hasPriority()) {
			streamDependency = buf.readInt();
			weight = buf.readByte() & 0xff;
		}

		byte[] headerBlock = buf.readRemaining();
		headers = decodeHeaders(headerBlock, 0, headerBlock.length - padLength, connection);
	}


	/**
	 * Writes the value into the low prefixLen bits of the first byte and leaves the upper bits for
	 * callers to OR in flags. A value at or above the prefix maximum fills the prefix, and the
	 * rest goes out in 7-bit groups, low group first, with 0x80 set on all but the last: 1337 with
	 * prefix 5 gives 31, 154, 10.
	 */
	public static byte[] encodeInteger(int value, int prefixLen) {
		ByteWriter builder = new ByteWriter();

		int maxPrefixVal = (1 << prefixLen) - 1;

		if (value < maxPrefixVal) {
			builder.append((byte)(value & 0xff));
		}
		else {
			builder.append((byte)(maxPrefixVal & 0xff));
			int v = value - maxPrefixVal;
			while (v >= 0x80) {
				builder.append((byte)((v % 0x80 + 0x80) & 0xff));
				v = v / 0x80;
			}
			builder.append((byte)(v & 0xff));
		}

		return builder.toByteArray();
	}

	/**
	 * The inverse of encodeInteger, with the flag bits above the prefix masked off: bytes 31, 154,
	 * 10 with prefix 5 give 31 + 26 + 10*128 = 1337.
	 */
	public static int decodeInteger(DataBuffer buf, int prefixLen) {
		int mask = (1 << prefixLen) - 1;
		int val = buf.readByte() & 0xff & mask;
		if (val < mask) {
			return val;
		}
		int j = 0;
		int i;
		do {
			i = buf.readByte() & 0xff;
			val = val + (i & 0x7f) * (1 << j);
			j += 7;
		} while ((i & 0x80) == 0x80);
		return val;
	}



	public static byte[] encodeHeaders(boolean huffmanEnc, Vector headers, HeaderTable dynTable, String neverIndexList) {
		String[] neverIndex = neverIndexList.length() > 0 ? ByteUtil.split(neverIndexList, ",", true) : new String[0];
		DataBuffer buf = new DataBuffer();
		for (int i = 0; i < headers.size(); i++) {
			String name = ((HeaderField)headers.get(i)).getName().toLowerCase();
			String value = ((HeaderField)headers.get(i)).getValue();

			boolean neverIndexed = false;
			for (int index = 0; index < neverIndex.length; index++) {
				if (name.equalsIgnoreCase(neverIndex[index])) {
					neverIndexed = true;
					break;
				}
			}

			// find index in table
			int idx = dynTable.indexOf(new HeaderField(name, value));
			if (idx != -1) {
				byte[] idxData = encodeInteger(idx, 7);
				idxData[0] |= 0x80;
				buf.writeBytes(idxData);
				continue;
			}

			byte[] idxData = null;
			idx = dynTable.indexOfName(name);
			// A name-only match writes the index with a 6-bit prefix and 0x40, or for
			// never-indexed names with a 4-bit prefix and the top four bits clear. idx is then set
			// to 0 so the literal-name step is skipped.
			if (idx != -1) {
				if (neverIndexed) {
					idxData = encodeInteger(idx, 4);
					idxData[0] &= 0x0f;
				}
				else {
					idxData = encodeInteger(idx, 6);
					idxData[0] |= 0x40;
				}
				buf.writeBytes(idxData);
				idx = 0;
			}
			// With no name match, a 0x00 or 0x40 byte comes first, then the name as a literal
			// string whose length byte carries 0x80 when Huffman-coded.
			if (idx == -1) {
				if (neverIndexed) {
					buf.writeByte(0);
				}
				else {
					buf.writeByte(0x40);
				}

				if (huffmanEnc) {
					byte[] nameData = HuffmanCoder.encode(name);
					int nameLen = nameData.length;
					idxData = encodeInteger(nameLen, 7);
					idxData[0] |= 0x80;
					buf.writeBytes(idxData);
					buf.writeBytes(nameData, 0, nameLen);
				}
				else {
					buf.writeBytes(encodeInteger(name.length(), 7));
					buf.writeBytes(ByteUtil.toUtf8Bytes(name));
				}
			}

			if (huffmanEnc) {
				byte[] strData = HuffmanCoder.encode(value);
				int len = strData.length;
				idxData = encodeInteger(len, 7);
				idxData[0] |= 0x80;
				buf.writeBytes(idxData);
				buf.writeBytes(strData, 0, len);
			}
			else {
				buf.writeBytes(encodeInteger(value.length(), 7));
				buf.writeBytes(ByteUtil.toUtf8Bytes(value));
			}

			// Each entry not listed as never-indexed is added here, matching the 0x40 marker
			// written for it above.
			if (!neverIndexed) {
				dynTable.add(name, value);
				dynTable.setMaxSize(4096);
			}
		}
		return buf.toByteArray();
	}

	private static String decodeString(DataBuffer buf) {
		// The Huffman flag is read by peeking before decodeInteger consumes the length byte.
		boolean huffman = (buf.peek(buf.position()) & 0x80) == 0x80;
		int len = decodeInteger(buf, 7);
		if (huffman) {
			return HuffmanCoder.decode(buf.readBytes(len));
		}
		return ByteUtil.fromUtf8Bytes(buf.readBytes(len));
	}
	public static Vector decodeHeaders(byte[] headerBlock, int offset, int end, Http2Connection connection) {
		HeaderTable dynTable = connection.getClient().getDecoderTable();
		Vector headers = new Vector();

		DataBuffer buf = new DataBuffer(headerBlock);
		// offset is added to the buffer position and end bounds the loop, so callers pass an end
		// that excludes trailing padding.
		while (buf.position() + offset < end) {
			String hname = "";
			String hval = "";
			byte first = buf.peek(buf.position());
			// The first byte picks the representation: 0x80 indexed, 0x40 literal added to the
			// table, 0x1x never indexed, 0x0x without indexing, 0x2x table size update. A first
			// byte of exactly 0x40, 0x10 or 0x00 means the name follows as a literal instead of an
			// index.
			if ((first & 0x80) == 0x80) {
				int i = decodeInteger(buf, 7);
				hname = dynTable.get(i).getName();
				hval = dynTable.get(i).getValue();
			}
			else if ((first & 0x40) == 0x40) {
				int i = 0;
				if (first == 0x40) {
					buf.readByte();
					hname = decodeString(buf);
				}
				else {
					i = decodeInteger(buf, 6);
					hname = dynTable.get(i).getName();
				}
				hval = decodeString(buf);
				// Only 0x40 entries enter the decoder table, which is then trimmed to the client's
				// header table size.
				dynTable.add(hname, hval);
				dynTable.setMaxSize(connection.getClient().getHeaderTableSize());
			}
			else if ((first & 0xf0) == 0x10) {
				int i = 0;
				if (first == 0x10) {
					buf.readByte();
					hname = decodeString(buf);
				}
				else {
					i = decodeInteger(buf, 4);
					hname = dynTable.get(i).getName();
				}
				hval = decodeString(buf);
			}
			else if ((first & 0x0f) == first) {
				int i = 0;
				if (first == 0) {
					buf.readByte();
					hname = decodeString(buf);
				}
				else {
					i = decodeInteger(buf, 4);
					hname = dynTable.get(i).getName();
				}
				hval = decodeString(buf);
			}
			else if ((first & 0x20) == 0x20) {
				// HPACK dynamic table size update
				int tableSize = decodeInteger(buf, 5);
				// The new size is stored on the client so later 0x40 entries trim to it, and no
				// header field is produced.
				connection.getClient().setHeaderTableSize(tableSize);
				dynTable.setMaxSize(tableSize);
				connection.getClient().log("HTTP/2 Headers frame received. SETTINGS_HEADER_TABLE_SIZE : " + tableSize + ".", "Info");
				continue;
			}

			headers.add(new HeaderField(hname, hval));
		}

		return headers;
	}

}
