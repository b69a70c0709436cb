/*
 * Parses the reply with ID 0x13 to a single-value parameter write: key, sub-keys and a 4-byte
 * value.
 */
package de.talvatia.quantiflash.hid;

import java.nio.ByteBuffer;

public class SetParamInReport extends ParamInReport {
	int valueInt;
	float valueFloat;

	public SetParamInReport() {
		super(0x13, 4, 3);
	}

	public int getValueInt() {
		return valueInt;
	}

	public float getValueFloat() {
		return valueFloat;
	}

	@Override
	public void extractBufferData(ByteBuffer buffer) {
		super.extractBufferData(buffer);
		// The reply does not say whether the value is an int or a float, so the same four bytes
		// are read as both. In big-endian order, 3F 80 00 00 gives int 1065353216 and float 1.0.
		valueInt = buffer.getInt();
		buffer.position(buffer.position() - 4);
		valueFloat = buffer.getFloat();
	}

	@Override
	public String getReportIdentity() {
		return Integer.toHexString(getReportID()) + Integer.toHexString(key.getNumVal()) + Integer.toHexString(subkey1)
				+ Integer.toHexString(subkey2) + Integer.toHexString(subkey3) + Integer.toHexString(subkey4);
	}

	@Override
	public String toString() {
		return super.toString()
				+ ", Value as Int:"
				+ valueInt
				+ " ("
				+ Integer.toHexString(valueInt)
				+ ")"
				+ " as Float:"
				+ valueFloat
				+ " ("
				+ Float.toHexString(valueFloat) + ")";
	}
}
