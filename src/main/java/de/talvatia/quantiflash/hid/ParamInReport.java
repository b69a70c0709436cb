/*
 * Base for incoming reports that answer a parameter request. It reads a 4-byte parameter code,
 * turned into a GetSetParameter, and four sub-key bytes; subclasses call this parse first and then
 * read their own fields. The same fields build the identity string used to pair the report with
 * its request.
 */
package de.talvatia.quantiflash.hid;

import de.talvatia.hid.InReport;

import java.nio.ByteBuffer;

public abstract class ParamInReport extends InReport {
	protected GetSetParameter key;
	protected byte subkey1;
	protected byte subkey2;
	protected byte subkey3;
	protected byte subkey4;

	public ParamInReport(int reportID, int reportSize, int reportCount) {
		super(reportID, reportSize, reportCount);
	}

	public ParamInReport(int reportID, int reportSize, int reportCount, ByteBuffer buffer) {
		super(reportID, reportSize, reportCount);
		this.handleBuffer(buffer);
	}

	public GetSetParameter getKey() {
		return key;
	}

	public int getSubKey() {
		// Rebuilds the sub-key with subkey1 as the lowest byte; masking stops sign extension, so
		// bytes 0x01, 0xFF, 0, 0 give 0xFF01 (65281) rather than a negative number.
		return (subkey1 & 0xFF) + ((subkey2 & 0xFF) << 8) + ((subkey3 & 0xFF) << 16) + ((subkey4 & 0xFF) << 24);
	}

	public byte getSubkey1() {
		return subkey1;
	}

	public byte getSubkey2() {
		return subkey2;
	}
	public void setSubkey2(byte subkey2) {
		this.subkey2 = subkey2;
	}

	public byte getSubkey3() {
		return subkey3;
	}

	public byte getSubkey4() {
		return subkey4;
	}

	@Override
	public void extractBufferData(ByteBuffer buffer) {
		// key is null when the code has no constant; getReportIdentity and toString need a
		// non-null key.
		key = GetSetParameter.getEnum(buffer.getInt());
		subkey1 = buffer.get();
		subkey2 = buffer.get();
		subkey3 = buffer.get();
		subkey4 = buffer.get();
	}

	@Override
	public String getReportIdentity() {
		// Uses the same format as the getInReportIdentity of the matching out report, such as
		// SetParamOutReport for ID 0x13. A negative sub-key byte is sign-extended, so 0x80 appears
		// as ffffff80.
		return Integer.toHexString(getReportID()) + Integer.toHexString(key.getNumVal()) + Integer.toHexString(subkey1)
				+ Integer.toHexString(subkey2) + Integer.toHexString(subkey3) + Integer.toHexString(subkey4);
	}

	@Override
	public String toString() {
		return super.toString() + " - Key " + key.name() + ", Subkey " + subkey1 + ":" + subkey2 + ":" + subkey3 + ":"
				+ subkey4;
	}

}
