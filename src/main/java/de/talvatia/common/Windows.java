package de.talvatia.common;

/**
 * Hardware serial numbers on Windows, read with the system's own tools. Null where they can't be read.
 */
class Windows {

	static String getBiosSerialNumber() throws Exception {
		return OSInfo.readToolValue("SerialNumber", "wmic", "bios", "get", "serialnumber", "/value");
	}

	static String getBiosSerialNumberAlternative() {
		return OSInfo.readToolValue(null, "powershell", "-NoProfile", "-Command", "(Get-CimInstance Win32_BIOS).SerialNumber");
	}

	static String getMotherboardSN() {
		return OSInfo.readToolValue("SerialNumber", "wmic", "baseboard", "get", "serialnumber", "/value");
	}
}
