package de.talvatia.hid;

/**
 * Called on the USB thread for each parsed In report.
 */
public interface InReportListener {
	public void incomming(InReport inReport) throws InterruptedException;
}
