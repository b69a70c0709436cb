// Stand-in for the hidapi library (com.codeminders:hidapi 1.1): lists the simulated USB device
// (SimulatedDevice) while it is plugged in.
package com.codeminders.hidapi;

import java.io.IOException;

public class HIDManager {

	private static HIDManager instance = null;

	private HIDManager() {
	}

	public static synchronized HIDManager getInstance() throws IOException {
		if (instance == null) {
			instance = new HIDManager();
		}
		return instance;
	}

	/**
	 * One entry per product ID the stand-in can answer as, all for the same device and serial.
	 */
	public HIDDeviceInfo[] listDevices() throws IOException {
		SimulatedDevice device = SimulatedDevice.get();
		if (!device.isPlugged()) {
			return new HIDDeviceInfo[0];
		}
		int[] ids = SimulatedDevice.PRODUCT_IDS;
		HIDDeviceInfo[] infos = new HIDDeviceInfo[ids.length];
		for (int i = 0; i < ids.length; i++) {
			infos[i] = new HIDDeviceInfo("standin:" + Integer.toHexString(ids[i]), SimulatedDevice.VENDOR_ID, ids[i], device.getSerialString());
		}
		return infos;
	}
}
