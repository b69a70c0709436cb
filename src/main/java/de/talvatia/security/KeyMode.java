/*
 * Numbered key modes with a lookup from number back to constant. A constant without an explicit
 * number takes one more than the previous constant's number. This gives PLAIN 0, PRODUCTID 1,
 * SERIAL 2 through UNIQUEID 5, PARAM_PLAIN 8 through PARAM_SERIAL 10, and MASK 15.
 */
package de.talvatia.security;

import de.talvatia.common.INumberedEnumeration;

import java.util.Map;
import java.util.TreeMap;

public enum KeyMode implements INumberedEnumeration {
	PLAIN( 0x00 ),
	PRODUCTID( 0x01 ),
	SERIAL,
	CPUID,
	DEVICESIG,
	UNIQUEID,
	
	PARAM_PLAIN( 0x08 ),
	PARAM_PRODUCTID,
	PARAM_SERIAL,
	
	MASK( 0x0F );
	
	private int numVal;

	/**
	 * The constants are built before this initializer runs, so during construction the counter
	 * starts from its default of 0 and is reset to 0 afterwards.
	 */
	private static int lastNumVal = 0;

	// without explicit value: one more than the previous constant
	KeyMode() {
		this.numVal = incLastNumVal(); 
	}
	KeyMode( int numVal ) {
		this.numVal = numVal;
		setLastNumVal( numVal );
	}
	
	/**
	 * Enum constructors may not touch this non-constant static field directly, so they go through
	 * these static helpers.
	 */
	private static void setLastNumVal( int numVal ) {
		lastNumVal = numVal;
	}
	
	private static int incLastNumVal() {
		return ++lastNumVal;
	}

	@Override
	public int getNumVal() {
		return this.numVal;
	}
	
	// ----------------------------------------------------------------------
	// lookup by numeric value
	
	private static Map<Integer, KeyMode> map = new TreeMap<Integer, KeyMode>();
	static {
        for ( KeyMode key : KeyMode.values() )
            map.put( key.getNumVal(), key );
    }
	
	/**
	 * Returns null for any number that no constant holds, such as 6.
	 */
	public static KeyMode getEnum( int numVal ) { 
		return map.get( numVal ); 
	}
}
