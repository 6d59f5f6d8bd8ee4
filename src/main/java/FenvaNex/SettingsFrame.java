/*
 * Frame type 0x4 carrying settings as six-byte entries, each a 16-bit id followed by a 32-bit
 * value; flag 0x1 marks an acknowledgement.
 */
package FenvaNex;

class SettingsFrame extends Frame {
	/**
	 * -1 marks a setting as absent. encode writes only fields not equal to -1, and decode leaves a
	 * field at -1 unless the payload names it.
	 */
	private int headerTableSize = -1;
	private int enablePush = -1;
	private int maxConcurrentStreams = -1;
	private int initialWindowSize = -1;
	private int maxFrameSize = -1;
	private int maxHeaderListSize = -1;

	
	public int getHeaderTableSize() {
		return headerTableSize;
	}

	public int getEnablePush() {
		return enablePush;
	}

	public int getMaxConcurrentStreams() {
		return maxConcurrentStreams;
	}

	public int getInitialWindowSize() {
		return initialWindowSize;
	}

	public int getMaxFrameSize() {
		return maxFrameSize;
	}

	public int getMaxHeaderListSize() {
		return maxHeaderListSize;
	}

	public void setMaxConcurrentStreams(int value) {
		maxConcurrentStreams = value;
	}

	public void setInitialWindowSize(int value) {
		initialWindowSize = value;
	}

	public boolean isAck() {
		return (getFlags() & 0x1) == 0x1;
	}

	public void setAck() {
		setFlags(getFlags() | 0x1);
	}

	@Override
	public byte[] encode() {
		DataBuffer buf = new DataBuffer();
		// Ids 1 to 6 are written in fixed order, so setting only initialWindowSize to 65535 yields
		// one six-byte entry: id 0x0004, then 65535.
		if (headerTableSize != -1) {
			buf.writeShort(0x1);
			buf.writeInt(headerTableSize);
		}
		if (enablePush != -1) {
			buf.writeShort(0x2);
			buf.writeInt(enablePush);
		}
		if (maxConcurrentStreams != -1) {
			buf.writeShort(0x3);
			buf.writeInt(maxConcurrentStreams);
		}
		if (initialWindowSize != -1) {
			buf.writeShort(0x4);
			buf.writeInt(initialWindowSize);
		}
		if (maxFrameSize != -1) {
			buf.writeShort(0x5);
			buf.writeInt(maxFrameSize);
		}
		if (maxHeaderListSize != -1) {
			buf.writeShort(0x6);
			buf.writeInt(maxHeaderListSize);
		}

		setType(0x4);
		setPayload(buf.toByteArray());
		return super.encode();
	}

	@Override
	public void decode(byte[] data) {
		super.decode(data);
		DataBuffer buf = new DataBuffer(getPayload());
		// A repeated id keeps its last value. For an unknown id the four-byte value is read and
		// dropped so the loop stays aligned on entry boundaries.
		while (buf.remaining() > 0) {
			switch (buf.readShort()) {
				case 0x1: {
					headerTableSize = buf.readInt();
					break;
				}
				case 0x2: {
					enablePush = buf.readInt();
					break;
				}
				case 0x3: {
					maxConcurrentStreams = buf.readInt();
					break;
				}
				case 0x4: {
					initialWindowSize = buf.readInt();
					break;
				}
				case 0x5: {
					maxFrameSize = buf.readInt();
					break;
				}
				case 0x6: {
					maxHeaderListSize = buf.readInt();
					break;
				}
				default: {
					buf.readInt();
					break;
				}
			}
		}
	}

}
