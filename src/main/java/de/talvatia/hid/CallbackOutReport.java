/*
 * Callback that gets a sent out report and the in report concerning it.
 */
package de.talvatia.hid;

public interface CallbackOutReport {
	public Integer call(OutReport outReport, InReport inReport) throws Exception;
}
