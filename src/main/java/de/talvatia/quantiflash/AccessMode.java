/*
 * Defines the access levels USER, SERVICE and SETUP with numeric values 0, 256 and 512, and a
 * static table filled after the constants exist turns a number back into its level.
 */
package de.talvatia.quantiflash;

import de.talvatia.access.IAccessMode;

import java.util.Map;
import java.util.TreeMap;

public enum AccessMode implements IAccessMode {
	
	USER(0),
	SERVICE(256),
	SETUP(512);	
	
	private int numVal;
	
	private static int lastNumVal = 0;
	
		
	AccessMode() {
		numVal = incLastNumVal();
	}
	
	AccessMode(int numVal) {
		this.numVal = numVal;
		setLastNumVal(numVal);
	}
	
	private static void setLastNumVal(int numVal) {
		lastNumVal = numVal;
	}
	
	private static int incLastNumVal() {
		lastNumVal++;
		return lastNumVal;
	}
	
	@Override
	public int getNumVal() { return numVal; }
		
	private static Map<Integer, AccessMode> map = new TreeMap<Integer, AccessMode>();
	static {
		for(AccessMode mode : AccessMode.values()) {
			map.put(mode.getNumVal(), mode);
		}
	}
	/**
	 * getEnum(256) gives SERVICE; an unlisted number such as 100 gives null.
	 */
	public static AccessMode getEnum(int numVal) { return map.get(numVal); }

}
