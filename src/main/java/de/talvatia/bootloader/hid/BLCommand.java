/*
 * Enumerates bootloader commands with the numeric codes sent in command reports and maps codes
 * back to constants. A constant given a number resets a running counter, and each unnumbered
 * constant takes the previous code plus one, so WRITE_FLASH through SYSTEM_LEVEL are 2 to 6.
 */
package de.talvatia.bootloader.hid;

import de.talvatia.hid.ICommand;

import java.util.Map;
import java.util.TreeMap;

public enum BLCommand implements ICommand {
    UNKNOWN(0),
    WRITE_DEFAULTS(1),
    WRITE_FLASH,
    WATCHDOG,
    INIT,
    STANDBY,
    SYSTEM_LEVEL,

    START_SPECIFIC_FIRMWARE(0x200),
    ;

    private static int lastNumVal = 0x0000;
    private int numVal;

    /**
     * An enum constructor may not read a static field directly, so the counter is reached through
     * static methods; inserting or reordering constants shifts every later code.
     */
    BLCommand() {
        this.numVal = incLastNumVal();
    }

    BLCommand(int numVal) {
        this.numVal = numVal;
        setLastNumVal(numVal);
    }

    private static void setLastNumVal(int lastNumVal) {
        BLCommand.lastNumVal = lastNumVal;
    }

    private static int incLastNumVal() {
        return ++lastNumVal;
    }

    @Override
    public int getNumVal() {
        return numVal;
    }


    private static Map<Integer, BLCommand> map = new TreeMap<Integer, BLCommand>();

    static {
        for (BLCommand e : BLCommand.values()) {
            map.put(e.getNumVal(), e);
        }
    }

    /**
     * Returns null for a code no constant has; because this is an instance method, it is called on
     * any constant, such as UNKNOWN.
     */
    @Override
    public BLCommand getEnum(int key) {
        return map.get(key);
    }

}
