/*
 * Assigns each feature a number that places it in a bit field split into 32-bit pots: the number
 * divided by 32 gives the pot, the remainder gives the bit. A constant with an explicit number
 * resets a shared counter, and each later constant takes the next number, so TCP_INTERFACE is 288
 * and SCRIPT_INTERFACE is 292. getEnum looks numbers back up. TOGGLE_CORRECTION_TABLE carries its
 * own display name, and the others build theirs from the constant name.
 */
package de.talvatia.quantiflash.model;

import de.talvatia.common.Format;
import de.talvatia.common.INumberedEnumeration;

import java.util.Map;
import java.util.TreeMap;

public enum Feature implements INumberedEnumeration {
	MANUAL_CONTROL(0),
	CUSTOM_PULSES,
	LONG_PULSES,
	TOGGLE_CORRECTION_TABLE("Deactivate Calibration"),
	SET_CURRENT_FL_RANGE,
	EXTERNAL_TRIGGER_INPUT,
	PULSE_OFFSET,
	FULL_MANUAL_CONTROL,
	TCP_INTERFACE(288),
	UPDATE_UNSTABLE_CHANNEL,
	UPDATE_MANUAL_REPOSITORY,
	DUMP,
	SCRIPT_INTERFACE;
	
	/**
	 * Number of 32-bit pots in a full mask list; the highest number, 292, lies in pot 9, the last
	 * of ten.
	 */
	public static int MAX_POTS = 10;
	private static int lastNumVal = 0;
	private int numVal;
	private String displayName = null;
	
	private static void setLastNumVal(int lastNumVal_) {
		lastNumVal = lastNumVal_;
	}
	private static int incLastNumVal() {
		return ++lastNumVal;
	}
	Feature() {
		numVal = incLastNumVal();
	}
	Feature(int numVal) {
		this.numVal = numVal;
		setLastNumVal(numVal);
	}
	Feature(String newDisplayName) {
		this();
		displayName = newDisplayName;
	}
	public int getNumVal() {
		return numVal;
	}
	public static Feature getEnum(int numVal) {
		return map.get(numVal);
	}
	
	private static Map<Integer, Feature> map = new TreeMap<Integer, Feature>();
	static {
		for (Feature v : Feature.values()) {
			map.put(v.getNumVal(), v);
		}
	}
	
	public int getPotNumber() {
		return numVal / 32;
	}
	public int getBitNumber() {
		return numVal % 32;
	}
	public int getBitMask() {
		return 1 << getBitNumber();
	}
	
	public String getDisplayName() {
		if (displayName != null) {
			return displayName;
		} else {
			return Format.convertEnum2DisplayName(this.name());
		}
	}
}
