package de.talvatia.common;

/**
 * Hardware serial number on macOS, read with ioreg. Null where it can't be read.
 */
class Mac {

	static String getSerialNumber() throws Exception {
		return OSInfo.readToolValue("IOPlatformSerialNumber", "ioreg", "-rd1", "-c", "IOPlatformExpertDevice");
	}
}
