/*
 * Single-constant access mode whose number is its ordinal, so USER gives 0.
 */
package de.talvatia.access;

public enum       AccessMode implements IAccessMode{
	
	USER;

	@Override
	public int getNumVal() {
		return ordinal();
	}

}
