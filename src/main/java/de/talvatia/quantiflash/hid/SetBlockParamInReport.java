/*
 * Parses the reply with ID 0x19 to a block parameter write: after the key and sub-keys it reads a
 * package number, the block size and the data bytes.
 */
package de.talvatia.quantiflash.hid;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class SetBlockParamInReport extends ParamInReport {

	short packageNo;
	short blockSize;
	ByteBuffer value;

	public SetBlockParamInReport() {
		super(0x19, 1, 63);
	}

	public ByteBuffer getValue() {
		return value;
	}

	public String getValueString() {
		// Decodes bytes 0 to limit of the backing array, so the position left by the parse does
		// not matter.
		return new String(value.array(), 0, value.limit(), StandardCharsets.ISO_8859_1);
	}

	@Override
	public void extractBufferData(ByteBuffer buffer) {
		super.extractBufferData(buffer);
		packageNo = buffer.getShort();
		blockSize = buffer.getShort();
		// Copies all remaining bytes, then trims to blockSize when blockSize is smaller. A 63-byte
		// payload leaves 51 bytes after the 12-byte header, and a blockSize of 5 keeps 5 of them.
		// value ends with position equal to limit, so readers must rewind it or use its array.
		value = ByteBuffer.allocate(buffer.remaining());
		value.put(buffer);
		if (blockSize < value.limit())
			value.limit(blockSize);
	}

	@Override
	public String getReportIdentity() {
		return Integer.toHexString(getReportID()) + Integer.toHexString(key.getNumVal()) + Integer.toHexString(subkey1)
				+ Integer.toHexString(subkey2) + Integer.toHexString(subkey3) + Integer.toHexString(subkey4);
	}

	@Override
	public String toString() {
		// Only CHANNEL_NAME values are shown as text.
		return super.toString() + ", Value (part " + packageNo + " of " + blockSize + " bytes) " + value.limit()
				+ " Bytes: "
				+ (getKey().equals(GetSetParameter.CHANNEL_NAME) ? "\"" + getValueString() + "\"" : "");
	}

}
