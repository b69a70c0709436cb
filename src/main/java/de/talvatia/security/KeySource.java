/*
 * Numbered key sources with a reverse lookup: MASTER is 0, TRANSFERED 0x40, and MASK 0xC0 covers
 * bits 6 and 7, within which both other values lie.
 */
package de.talvatia.security;

import de.talvatia.common.INumberedEnumeration;

import java.util.Map;
import java.util.TreeMap;

public enum KeySource implements INumberedEnumeration {
	MASTER( 0x00 ),
	TRANSFERED( 0x40 ),
	MASK( 0xC0 );
	
	private int numVal;

	private static int lastNumVal = 0;

	/**
	 * Would number a constant one above the last value set; every constant here passes its number
	 * explicitly.
	 */
	KeySource() {
		this.numVal = incLastNumVal(); 
	}
	KeySource( int numVal ) {
		this.numVal = numVal;
		setLastNumVal( numVal );
	}
	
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
	
	private static Map<Integer, KeySource> map = new TreeMap<Integer, KeySource>();
	static {
        for ( KeySource key : KeySource.values() )
            map.put( key.getNumVal(), key );
    }
	
	/**
	 * Returns null for any number that no constant holds, for example 0x80.
	 */
	public static KeySource getEnum( int numVal ) { 
		return map.get( numVal ); 
	}
}
