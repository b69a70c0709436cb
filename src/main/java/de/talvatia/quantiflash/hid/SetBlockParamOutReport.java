/*
 * Builds the request with ID 0x18 that writes a parameter value as bytes, either a raw block or an
 * ISO-8859-1 string. Each report carries a 12-byte header: key code, four sub-key bytes, package
 * number and total length. After the header come at most 51 data bytes, cut from the full value by
 * package number, so longer values need one report per package. getInReportIdentity pairs the
 * request with its SetBlockParamInReport reply.
 */
package de.talvatia.quantiflash.hid;

import de.talvatia.hid.OutReport;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class SetBlockParamOutReport extends OutReport {

	/**
	 * 12 = 4-byte key + 4 sub-key bytes + 2-byte package number + 2-byte block size; with 51 data
	 * bytes a report fills 63 bytes.
	 */
	static final int reportHeaderSize = 12;
	static final int reportDataSize = 51;

	GetSetParameter key;
	byte subkey1;
	byte subkey2;
	byte subkey3;
	byte subkey4;
	short packageNo;
	short blockSize;
	/**
	 * Stays null after the no-arg constructor and after extractBufferData.
	 */
	ValueType valueType = null;
	ByteBuffer value = null;

	public SetBlockParamOutReport(GetSetParameter key, int subKey, short packageNo, ByteBuffer value) {
		super(0x18, 1, 63);
		setHeader(key, subKey);
		// Copies from the whole backing array, ignoring its position and limit, so value must have
		// an accessible array.
		setValueData(ValueType.BLOCK, packageNo, value.array());
	}

	public SetBlockParamOutReport(GetSetParameter key, int subKey, short packageNo, byte[] value) {
		super(0x18, 1, 63);
		setHeader(key, subKey);
		setValueData(ValueType.BLOCK, packageNo, value);
	}

	public SetBlockParamOutReport(GetSetParameter key, int subKey, String value) {
		super(0x18, 1, 63);
		setHeader(key, subKey);
		// A null string is sent as an empty value with block size 0. Only the first 51 bytes go
		// out, because the package number is 0.
		if (value == null)
			value = "";
		setValueData(ValueType.STRING, (short) 0, value.getBytes(StandardCharsets.ISO_8859_1));
	}

	public SetBlockParamOutReport() {
		super(0x18, 1, 63);
	}

	/**
	 * Splits the sub-key with the lowest byte in subkey1, the reverse of ParamInReport.getSubKey;
	 * 0x0302 gives 0x02, 0x03, 0, 0.
	 */
	private void setHeader(GetSetParameter key, int subkey) {
		this.key = key;
		this.subkey1 = (byte) (subkey & 0xFF);
		this.subkey2 = (byte) ((subkey >> 8) & 0xFF);
		this.subkey3 = (byte) ((subkey >> 16) & 0xFF);
		this.subkey4 = (byte) ((subkey >> 24) & 0xFF);
	}

	private void setValueData(ValueType valueType, short packageNo, byte[] valueData) {
		this.packageNo = packageNo;
		// blockSize is the length of the whole value, not of this package's chunk, and fits only
		// up to Short.MAX_VALUE.
		this.blockSize = (short) valueData.length;
		// Both minima clamp the chunk to the data: for 120 bytes, package 2 starts at 102 and
		// takes 18 bytes, while package 3 starts at 120 and takes none.
		int valueOffset = Math.min(packageNo * SetBlockParamOutReport.reportDataSize, valueData.length);
		int valueSize = Math.min(valueData.length - valueOffset, SetBlockParamOutReport.reportDataSize);
		this.value = ByteBuffer.allocate(valueSize).put(valueData, valueOffset, valueSize);
		// Sets the position back to 0 after the copy so the chunk can be read from the start.
		this.value.rewind();
		this.valueType = valueType;
	}

	public GetSetParameter getKey() {
		return key;
	}

	public ValueType getValueType() {
		return valueType;
	}

	public Object getValue() {
		Object returnValue = null;
		// Needs valueType set by a data constructor; a switch on null throws NullPointerException.
		switch (valueType) {
			case STRING:
				returnValue = getValueString();
				break;
			case BLOCK:
				returnValue = value;
				break;
		}
		return returnValue;
	}

	public String getValueString() {
		// Decodes the whole backing array, including bytes past a limit set by extractBufferData.
		return new String(value.array(), StandardCharsets.ISO_8859_1);
	}

	@Override
	public void addToBuffer(ByteBuffer buffer) {
		buffer.putInt(key.getNumVal());
		buffer.put(subkey1);
		buffer.put(subkey2);
		buffer.put(subkey3);
		buffer.put(subkey4);
		buffer.putShort(packageNo);
		buffer.putShort(blockSize);
		if (valueType != null) {
			// Rewinding lets the same report be written again, since putting value moves its
			// position to the limit.
			value.rewind();
			buffer.put(value);
		}
		// After a full 51-byte chunk in a 63-byte buffer no room is left, so the terminator is
		// added only for shorter chunks.
		if (buffer.hasRemaining()) {
			buffer.put((byte) 0); // add a trailing \0 byte
		}
	}

	@Override
	public void extractBufferData(ByteBuffer buffer) {
		key = GetSetParameter.getEnum(buffer.getInt());
		subkey1 = buffer.get();
		subkey2 = buffer.get();
		subkey3 = buffer.get();
		subkey4 = buffer.get();
		packageNo = buffer.getShort();
		blockSize = buffer.getShort();
		value = ByteBuffer.allocate(buffer.remaining());
		value.put(buffer);
		if (blockSize < value.limit())
			value.limit(blockSize);
	}

	@Override
	public String getInReportIdentity() {
		// Expects reply ID 0x19 for the same key and sub-keys. The package number is not part of
		// the identity, so all packages of one key share it.
		return Integer.toHexString(0x19) + Integer.toHexString(key.getNumVal()) + Integer.toHexString(subkey1)
				+ Integer.toHexString(subkey2) + Integer.toHexString(subkey3) + Integer.toHexString(subkey4);
	}

	@Override
	public String toString() {
		return super.toString() + " - Key " + key.name() + ", Subkey " + subkey1 + ":" + subkey2 + ":" + subkey3 + ":"
				+ subkey4 + ", Value (part " + packageNo + " of " + blockSize + " bytes) "
				+ (valueType != ValueType.STRING ? value.limit() + " Bytes" : "\"" + getValueString() + "\"");
	}

	private enum ValueType {
		BLOCK, STRING;
	}
}
