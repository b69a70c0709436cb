/*
 * Lists device capabilities, each with a number set by the order of the constants. The no-argument
 * constructor takes the next value of a static counter, giving PULSE_SELECTION 1 through DISPLAY
 * 11. A static map built after the constants lets getEnum look a capability up by that number, and
 * it returns null for unknown numbers.
 */
package de.talvatia.quantiflash.model;

import de.talvatia.model.ICapability;

import java.util.Map;
import java.util.TreeMap;

public enum Capability implements ICapability {
	PULSE_SELECTION,
	CUSTOM_PULSES,
	MULTICOLOR,
	AUTOMATIC_MODE,
	MANUAL_MODE,
	TRIGGER_EXTERN,
	TRIGGER_OPTICAL,
	TRIGGER_ANALOG,
	OFFSET_CORRECTION,
	BATTERY,
	DISPLAY;
	
	private static int lastNumVal = 0;
    private int numVal;
    
    private static Map<Integer, Capability> map = new TreeMap<Integer, Capability>();
    static {
    	for (Capability capability : Capability.values()) {
        	map.put(capability.getNumVal(), capability);
        }
    };

		
    private Capability() {
        this.numVal = incLastNumVal();
    }
	
    /**
     * A constant given an explicit number moves the counter there, so later constants count on
     * from it.
     */
    private Capability(int numVal) {
        this.numVal = numVal;
        setLastNumVal(numVal);
    }

	/**
     * @param lastNumVal the lastNumVal to set
     */
    private static void setLastNumVal(int lastNumVal) {
        Capability.lastNumVal = lastNumVal;
    }

    private static int incLastNumVal() {
        return ++Capability.lastNumVal;
    }	
	
    /* (non-Javadoc)
     * @see de.talvatia.model.ICapability#getNumVal()
     */
    @Override
	public int getNumVal() {
        return numVal;
    }
    
    public static Capability getEnum(int numVal) {
    	return map.get(numVal);
    }

}
