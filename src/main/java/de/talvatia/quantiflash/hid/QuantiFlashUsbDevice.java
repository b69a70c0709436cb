/*
 * Passes the vendor ID and the accepted device IDs unchanged to UsbDevice.
 */
package de.talvatia.quantiflash.hid;

import de.talvatia.hid.UsbDevice;

public class QuantiFlashUsbDevice extends UsbDevice {

	public QuantiFlashUsbDevice(int vendorID, int[] deviceIDs) {
		super(vendorID, deviceIDs);
	}
}
