// Stand-in for the hidapi library (com.codeminders:hidapi 1.1): no native library is loaded; the
// devices come from SimulatedDevice, the stand-in for the USB device.
package com.codeminders.hidapi;

public class ClassPathLibraryLoader {

	public static boolean loadNativeHIDLibrary() {
		return true;
	}
}
