/*
 * Names the ways Crypt.createSubKey derives a subkey, with codes in bits 4 and 5 of a key
 * configuration value. MASK 0x30 selects those bits, and getEnum maps the result back to a
 * constant.
 */
package de.talvatia.security;

import de.talvatia.common.INumberedEnumeration;

import java.util.Map;
import java.util.TreeMap;

public enum KeyCreation implements INumberedEnumeration {
    /**
     * All four two-bit values decode to a constant, MASK included, so a masked value of 0x30
     * yields MASK rather than null.
     */
    AES_CBC(0x00), HMAC_SHA256(0x10), HMAC_SHA1(0x20), MASK(0x30);

    private static int lastNumVal = 0;
    private int numVal;

    private static Map<Integer,KeyCreation> map = new TreeMap<Integer, KeyCreation>();
    static {
        for (KeyCreation i : KeyCreation.values()) {
            map.put(i.getNumVal(), i);
        }
    }

    KeyCreation () {
        this.numVal = incLastNumVal();
    }

    KeyCreation (int numberValue) {
        this.numVal = numberValue;
        setLastNumVal(numberValue);
    }

    private static void setLastNumVal(int numberValue) {
        lastNumVal = numberValue;
    }

    private static int incLastNumVal() {
        return ++lastNumVal;
    }

    @Override
    public int getNumVal() {
        return numVal;
    }

    public static KeyCreation getEnum(int n) {
        return map.get(n);
    }
}
