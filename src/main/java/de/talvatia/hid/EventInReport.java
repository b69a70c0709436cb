/*
 * Parses an event report made of one type byte, a short code and 60 data bytes, 63 bytes in all.
 * Its identity joins the report ID, type and code in hex. For type 1 events, USBThread rebuilds an
 * out report from the data and attaches it through setOutReport.
 */
package de.talvatia.hid;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.xml.bind.DatatypeConverter;

public class EventInReport extends InReport {
	private byte eventType;
	private short eventCode;
	private byte[] data;

	private OutReport outReport = null;

	public EventInReport() {
		super(0x01, 1, 63);
	}

	public short getEventType() {
		return eventType;
	}

	public short getEventCode() {
		return eventCode;
	}

	public byte[] getData() {
		return data;
	}

	public OutReport getOutReport() {
		return outReport;
	}

	public void setOutReport(OutReport outReport) {
		this.outReport = outReport;
	}

	@Override
	public void extractBufferData(ByteBuffer buffer) {

		eventType = buffer.get();
		eventCode = buffer.getShort();

		data = extractBytes(buffer, 60);
	}

	@Override
	public String getReportIdentity() {
		// Example: ID 1, type 1 and code 0x2A give "1" + "1" + "2a" = "112a", with no separators.
		return Integer.toHexString(getReportID()) + Integer.toHexString(getEventType()) + Integer.toHexString(getEventCode());
	}

	public String getOriginalInReportIdentity() {
		if (outReport != null) {
			return outReport.getInReportIdentity();
		}
		return "";
	}

	@Override
	public String toString() {
		// Only type 1 events show data, and only the first 13 bytes of it.
		return super.toString() + " - Type " + eventType + ", Code " + eventCode + (eventType == 1 ? ", Data " + DatatypeConverter.printHexBinary(Arrays.copyOf(data, 13)) : "");
	}
}
