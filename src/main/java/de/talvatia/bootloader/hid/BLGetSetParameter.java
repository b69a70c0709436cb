/*
 * Enumerates device parameters read and written through the get and set parameter reports, each
 * with the numeric key sent on the wire. Numbering works as in BLCommand: a given number resets
 * the counter, and each unnumbered constant takes the previous key plus one.
 */
package de.talvatia.bootloader.hid;

import de.talvatia.common.INumberedEnumeration;

import java.util.Map;
import java.util.TreeMap;

public enum  BLGetSetParameter implements INumberedEnumeration {
    /**
     * STATUS through ERROR take keys 0 to 5.
     */
    STATUS(0x0000),
    FIRMWARE_VERSION,
    HARDWARE_VERSION,
    SERIAL,
    ACTIVE_CHANNEL,
    ERROR,

    /**
     * CPU_ID through CPU_UNIQUE_ID take keys 0x10 to 0x14.
     */
    CPU_ID(0x0010),
    CPU_SIGNATURE,
    CPU_REVISION,
    CPU_FLASH_SIZE,
    CPU_UNIQUE_ID,

    /**
     * MAINBOARD_VERSION through BATTERY_RSENSE take keys 0x20 to 0x27.
     */
    MAINBOARD_VERSION(0x0020),
    FRONTPANEL_VERSION,
    LEDCARD_VERSION,
    HARDWARE_CONFIGURATION,
    BATTERY_CAPACITY,
    BATTERY_RESISTANCE,
    BATTERY_EOC,
    BATTERY_RSENSE,

    ACTIVE_FIRMWARE(0x200),

    /**
     * Follows ACTIVE_FIRMWARE, so its key is 0x201; a constant inserted between the two would
     * change it.
     */
    DEVICE_FLAGS,

    ;

    private static int lastNumVal = 0x0000;
    private int numVal;

    BLGetSetParameter() {
        this.numVal = incLastNumVal();
    }

    BLGetSetParameter(int numVal) {
        this.numVal = numVal;
        setLastNumVal(numVal);
    }

    private static void setLastNumVal(int lastNumVal) {
        BLGetSetParameter.lastNumVal = lastNumVal;
    }

    private static int incLastNumVal() {
        return ++lastNumVal;
    }

    @Override
    public int getNumVal() {
        return numVal;
    }

    private static Map<Integer, BLGetSetParameter> map = new TreeMap<Integer, BLGetSetParameter>();
    static {
        for(BLGetSetParameter e : BLGetSetParameter.values())
        {
            map.put(e.getNumVal(), e);
        }
    }

    /**
     * Returns null for a key no constant has.
     */
    public static BLGetSetParameter getEnum(int key){
        return map.get(key);
    }
}
