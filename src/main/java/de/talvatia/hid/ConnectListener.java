/*
 * Callbacks that USBThread runs after a device connects or disconnects.
 */
package de.talvatia.hid;

public interface ConnectListener {
	public void connect();

	public void disconnect();
}
