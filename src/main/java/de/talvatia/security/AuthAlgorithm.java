/*
 * Lists hash, HMAC and CBC-MAC algorithms with numeric codes, maps codes back to constants, and
 * gives each algorithm's output length in bytes.
 */
package de.talvatia.security;

import de.talvatia.common.INumberedEnumeration;

import java.util.Map;
import java.util.TreeMap;

public enum AuthAlgorithm implements INumberedEnumeration {
    NONE(0x00),
    /**
     * Constants without an argument take the previous code plus one, so SHA1 is 0x02, SHA256 0x03,
     * HMAC_SHA1 0x12 and HMAC_SHA256 0x13.
     */
    MD5(0x01), SHA1, SHA256,
    HMAC_MD5(0x11), HMAC_SHA1, HMAC_SHA256,
    CBC_MAC_AES(0x80);
    private static int lastNumVal = 0;
    private int numVal;

    /**
     * The map is filled after all constants exist, and getEnum returns null for a code with no
     * constant.
     */
    private static Map<Integer,AuthAlgorithm> map = new TreeMap<Integer, AuthAlgorithm>();
    static {
        for (AuthAlgorithm i : AuthAlgorithm.values()) {
            map.put(i.getNumVal(), i);
        }
    }

    AuthAlgorithm () {
        this.numVal = incLastNumVal();
    }

    AuthAlgorithm (int numberValue) {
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

    public static AuthAlgorithm getEnum(int n) {
        return map.get(n);
    }

    /**
     * Output sizes are 16 bytes for MD5, 20 for SHA1, 32 for SHA256 and one 16-byte AES block for
     * CBC-MAC; NONE gives 0.
     */
    public byte getDataLength() {
        switch(this) {
            case NONE: return 0;
            case HMAC_MD5: case MD5: return 16;
            case HMAC_SHA1: case SHA1: return 20;
            case HMAC_SHA256: case SHA256: return 32;
            case CBC_MAC_AES: return 16;
            default: return 0;
        }
    }
}
