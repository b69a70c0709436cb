/*
 * Base for reports received from the device. Subclasses parse their fields in extractBufferData
 * and supply the identity that USBThread compares with pending out reports.
 */
package de.talvatia.hid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class InReport extends Report {

	public InReport(int reportID, int reportSize, int reportCount) {
		super(reportID, reportSize, reportCount);
	}

	public InReport(int reportID, int reportSize, int reportCount, ByteBuffer buffer) {
		super(reportID, reportSize, reportCount);
		handleBuffer(buffer);
	}

	/**
	 * A null buffer is ignored. clear() sets the position to 0, so fields are read from the first
	 * payload byte whatever was read before.
	 */
	public void handleBuffer(ByteBuffer buffer) {
		if (buffer != null) {
			buffer.clear();
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			extractBufferData(buffer);
		}
	}

	public abstract void extractBufferData(ByteBuffer buffer);

	public abstract String getReportIdentity();

	@Override
	public String toString() {
		return getClass().getSimpleName() + " ID:" + Integer.toHexString(getReportID()) + " (" + getReportCount() + "x" + getReportSize() + "B)";
	}
}
