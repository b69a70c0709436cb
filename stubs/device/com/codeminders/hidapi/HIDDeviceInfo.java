// Stand-in for the hidapi library (com.codeminders:hidapi 1.1): describes the simulated USB
// device (SimulatedDevice); open() connects to it.
package com.codeminders.hidapi;

import java.io.IOException;

public class HIDDeviceInfo {

	private final String path;
	private final int vendor_id;
	private final int product_id;
	private final String serial_number;

	HIDDeviceInfo(String path, int vendor_id, int product_id, String serial_number) {
		this.path = path;
		this.vendor_id = vendor_id;
		this.product_id = product_id;
		this.serial_number = serial_number;
	}

	public String getPath() {
		return path;
	}

	public int getVendor_id() {
		return vendor_id;
	}

	public int getProduct_id() {
		return product_id;
	}

	public String getSerial_number() {
		return serial_number;
	}

	/**
	 * Picks the device by product ID alone; the library opens it by path.
	 */
	public HIDDevice open() throws IOException {
		return new HIDDevice(SimulatedDevice.get().open(product_id));
	}
}
