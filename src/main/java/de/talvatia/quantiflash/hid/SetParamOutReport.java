/*
 * Builds the request with ID 0x12 that writes one 4-byte parameter value, either an int or a
 * float, with a parameter code and four sub-key bytes. The constructors choose the value type, and
 * addToBuffer uses it to encode the value. getInReportIdentity pairs the request with its
 * SetParamInReport reply.
 */
package de.talvatia.quantiflash.hid;

import de.talvatia.hid.OutReport;

import java.nio.ByteBuffer;

public class SetParamOutReport extends OutReport {

	GetSetParameter key;
	byte subkey1;
	byte subkey2;
	byte subkey3;
	byte subkey4;
	/**
	 * Null after the no-arg constructor and after extractBufferData, which does not set it.
	 */
	ValueType valueType;
	int valueInt;
	float valueFloat;

	/**
	 * Splits subKey with its lowest byte in subkey1, so 0x0302 gives subkey1 0x02 and subkey2
	 * 0x03. An int value selects this overload and a float value the next one, so a literal 5 is
	 * sent as an int and 5f as a float.
	 */
	public SetParamOutReport(GetSetParameter key, int subKey, int value) {
		super(0x12, 4, 3);
		this.key = key;
		this.subkey1 = (byte) (subKey & 0xFF);
		this.subkey2 = (byte) ((subKey >> 8) & 0xFF);
		this.subkey3 = (byte) ((subKey >> 16) & 0xFF);
		this.subkey4 = (byte) ((subKey >> 24) & 0xFF);
		this.valueInt = value;
		this.valueType = ValueType.INT;
	}

	public SetParamOutReport(GetSetParameter key, int subKey, float value) {
		super(0x12, 4, 3);
		this.key = key;
		this.subkey1 = (byte) (subKey & 0xFF);
		this.subkey2 = (byte) ((subKey >> 8) & 0xFF);
		this.subkey3 = (byte) ((subKey >> 16) & 0xFF);
		this.subkey4 = (byte) ((subKey >> 24) & 0xFF);
		this.valueFloat = value;
		this.valueType = ValueType.FLOAT;
	}

	/**
	 * Sets only the two low sub-key bytes directly; the upper two are zero.
	 */
	public SetParamOutReport(GetSetParameter key, byte subkey1, byte subkey2, int value) {
		super(0x12, 4, 3);
		this.key = key;
		this.subkey1 = subkey1;
		this.subkey2 = subkey2;
		this.subkey3 = 0;
		this.subkey4 = 0;
		this.valueInt = value;
		this.valueType = ValueType.INT;
	}

	public SetParamOutReport(GetSetParameter key, byte subkey1, byte subkey2, float value) {
		super(0x12, 4, 3);
		this.key = key;
		this.subkey1 = subkey1;
		this.subkey2 = subkey2;
		this.subkey3 = 0;
		this.subkey4 = 0;
		this.valueFloat = value;
		this.valueType = ValueType.FLOAT;
	}


	public SetParamOutReport() {
		super(0x12, 4, 3);
	}

	public GetSetParameter getKey() {
		return key;
	}

	public ValueType getValueType() {
		return valueType;
	}

	public Number getValue() {
		Number returnValue = null;
		// Needs valueType set by a data constructor; a switch on null throws NullPointerException.
		// The result is a boxed Integer or Float.
		switch (valueType) {
			case INT:
				returnValue = getIntValue();
				break;
			case FLOAT:
				returnValue = getFloatValue();
				break;
		}
		return returnValue;
	}

	public int getIntValue() {
		return valueInt;
	}

	public float getFloatValue() {
		return valueFloat;
	}

	@Override
	public void addToBuffer(ByteBuffer buffer) {
		buffer.putInt(key.getNumVal());
		buffer.put(subkey1);
		buffer.put(subkey2);
		buffer.put(subkey3);
		buffer.put(subkey4);
		// With no value type, only the 8 header bytes are written.
		if (valueType != null) {
			if (valueType.equals(ValueType.INT)) {
				buffer.putInt(valueInt);
			} else if (valueType.equals(ValueType.FLOAT)) {
				buffer.putFloat(valueFloat);
			}
		}
	}

	@Override
	public void extractBufferData(ByteBuffer buffer) {
		key = GetSetParameter.getEnum(buffer.getInt());
		subkey1 = buffer.get();
		subkey2 = buffer.get();
		subkey3 = buffer.get();
		subkey4 = buffer.get();
		// Reads the 4 value bytes as an int and again as a float, as SetParamInReport does,
		// because the buffer does not record the type.
		valueInt = buffer.getInt();
		buffer.position(buffer.position() - 4);
		valueFloat = buffer.getFloat();
	}

	@Override
	public String getInReportIdentity() {
		// Uses reply ID 0x13 in the same format as ParamInReport.getReportIdentity, so the reply
		// with the same key and sub-keys matches.
		return Integer.toHexString(0x13) + Integer.toHexString(key.getNumVal()) + Integer.toHexString(subkey1)
				+ Integer.toHexString(subkey2) + Integer.toHexString(subkey3) + Integer.toHexString(subkey4);
	}

	@Override
	public String toString() {
		return super.toString() + " - Key " + key.name() + ", Subkey " + subkey1 + ":" + subkey2 + ":" + subkey3 + ":"
				+ subkey4 + ", Value "
				+ (!ValueType.FLOAT.equals(valueType) ? valueInt + " (" + Integer.toHexString(valueInt) + ")" : valueFloat
						+ " (" + Float.toHexString(valueFloat) + ")");
	}

	private enum ValueType {
		INT, FLOAT;
	}
}
