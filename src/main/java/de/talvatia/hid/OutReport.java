/*
 * Base for reports sent to the device. asByteBuffer fills a little-endian buffer through the
 * subclass's addToBuffer. getInReportIdentity names the answer that USBThread waits for, and the
 * optional onSuccess and onError callbacks run when that answer or a failing event arrives.
 */
package de.talvatia.hid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class OutReport extends Report {

	private CallbackOutReport onSuccess = null;
	private CallbackOutReport onError = null;

	protected OutReport(int reportID, int reportSize, int reportCount) {
		super(reportID, reportSize, reportCount);
	}

	public synchronized CallbackOutReport getOnSuccess() {
		return onSuccess;
	}

	/**
	 * Setters return this, so a report can be configured and sent in one expression.
	 */
	public synchronized OutReport setOnSuccess(CallbackOutReport onSuccess) {
		this.onSuccess = onSuccess;
		return this;
	}

	public synchronized CallbackOutReport getOnError() {
		return onError;
	}

	public synchronized OutReport setOnError(CallbackOutReport onError) {
		this.onError = onError;
		return this;
	}

	public ByteBuffer asByteBuffer() {
		// Capacity is size times count, so 1 x 63 gives 63 bytes. The buffer comes back with its
		// position after the written bytes and any unwritten bytes left zero.
		ByteBuffer buffer = ByteBuffer.allocate(getReportSize() * getReportCount()).order(ByteOrder.LITTLE_ENDIAN);

		buffer.clear();
		addToBuffer(buffer);

		return buffer;
	}

	public abstract void addToBuffer(ByteBuffer buffer);

	/**
	 * Used to rebuild an out report from event data. clear() makes parsing start at byte 0 of the
	 * copy.
	 */
	public void handleBuffer(ByteBuffer buffer) {
		if (buffer != null) {
			buffer.clear();
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			extractBufferData(buffer);
		}
	}

	public abstract void extractBufferData(ByteBuffer buffer);

	public abstract String getInReportIdentity();

	@Override
	public String toString() {
		return getClass().getSimpleName() + " ID:" + Integer.toHexString(getReportID()) + " (" + getReportCount() + "x" + getReportSize() + "B)";
	}
}
