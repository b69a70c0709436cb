package de.talvatia.common;

/**
 * Hardware serial number on Linux, read with dmidecode (needs root) or lshal. Null where it can't be read.
 */
class Linux {

	static String readDmidecode() {
		return OSInfo.readToolValue(null, "dmidecode", "-s", "system-serial-number");
	}

	static String readLshal() {
		return OSInfo.readToolValue("system.hardware.serial", "lshal");
	}
}
