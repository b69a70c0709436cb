/*
 * Stores hardware options as one int bit field, in which each Bit owns the bit at its number. It
 * converts between that int, a Bit array and a list of set Bits.
 */
package de.talvatia.quantiflash.model;

import de.talvatia.common.Format;
import de.talvatia.common.INumberedEnumeration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HardwareConfiguration {
	private int value;
	
	public HardwareConfiguration() {
		setValue(0);
	}
	public HardwareConfiguration(int value_) {
		setValue(value_);
	}
	/**
	 * Masks are added, so each Bit should appear only once; MULTICOLOR and CURRENT_FEEDBACK give 1
	 * + 4 = 5.
	 */
	public HardwareConfiguration(Bit[] bits) {
		int value_ = 0;
		for (Bit bit : bits) {
			value_ += bit.getBitMask();
		}
		setValue(value_);
	}
	
	public int getValue() {
		return value;
	}
	public void setValue(int value_) {
		value = value_;
	}
	
	/**
	 * A null bit counts as not set.
	 */
	public boolean isSet(Bit bit) {
		if (bit != null) {
			return ((value & bit.getBitMask()) != 0);
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the set bits in declaration order; value 5 gives MULTICOLOR and CURRENT_FEEDBACK,
	 * and bits above 3 are not listed.
	 */
	public List<Bit> getBits() {
		List<Bit> result = new ArrayList<Bit>();
		for (Bit bit : Bit.values()) {
			if (isSet(bit)) {
				result.add(bit);
			}
		}
		return result;
	}
	
	/**
	 * Numbered like Feature: MULTICOLOR is 0 and each later constant takes the next number, which
	 * gives masks 1, 2, 4 and 8.
	 */
	public enum Bit implements INumberedEnumeration {
		MULTICOLOR(0),
		LIGHT_FEEDBACK__ANALOG,
		CURRENT_FEEDBACK,
		LIGHT_FEEDBACK__DIGITAL;
		
		private static int lastNumVal = 0;
		private int numVal;
		
		private static void setLastNumVal(int lastNumVal_) {
			lastNumVal = lastNumVal_;
		}
		private static int incLastNumVal() {
			return ++lastNumVal;
		}
		Bit() {
			numVal = incLastNumVal();
		}
		Bit(int numVal) {
			this.numVal = numVal;
			setLastNumVal(numVal);
		}
		public int getNumVal() {
			return numVal;
		}
		public static Bit getEnum(int numVal) {
			return map.get(numVal);
		}
		
		private static Map<Integer, Bit> map = new TreeMap<Integer, Bit>();
		static {
			for (Bit v : Bit.values()) {
				map.put(v.getNumVal(), v);
			}
		}
		
		public int getBitNumber() {
			return numVal % 32;
		}
		public int getBitMask() {
			return 1 << getBitNumber();
		}
		
		public String getDisplayName() {
			return Format.convertEnum2DisplayName(this.name());
		}
	}
}
