package de.talvatia.quantiflash.hid;

import de.talvatia.hid.ICommand;

import java.util.Map;
import java.util.TreeMap;

/**
 * Command codes. An entry without an explicit code gets the previous code plus one, in declaration
 * order.
 */
public enum Command implements ICommand {
    /** Always the last command in message queue which can be set as watchdog. */
    UNKNOWN(0),
    /**
     * Write all Parameters, which have a FLASH_INIT available, to flash.
     */
    WRITE_DEFAULTS(1),
    /**
     * Write all Parameters, which have a STORE_IN_FLASH available, to flash.
     */
    WRITE_FLASH,
    /**
     * The cmdParam 4=10 seconds, 3=20 seconds, 2=40 seconds, 1=80 seconds, 0=160 seconds.
     * The 2 bit cmdParam 5=Register Coredump to I2C PIC to keep correct SPECTRUM display. When device needs 4 seconds
     * for establishing USB connection to Linux, watchdog should be set like cmdParam=1*256+4;
     */
    WATCHDOG,
    /**
     * Init Commando, send from Bootloader to Application to inform startup is finished.
     */
    INIT,
    /**
     * STANDBY
     */
    STANDBY,
    /**
     * Signals the application, that the system is low, because USB power can not provide enough power or a critical heat level is reached.
     * Execution of this command depends on the value cmdParam:
     * 0: error: system is switched off (or prepared for switch off)
     * 1: warning: temperature warning
     * 2: standby recovered: re-enable LED functions
     */
    SYSTEM_LEVEL,
    /**
     * Let QuantiFlashThread switch to bootloader
     */
    START_BOOTLOADER(0x100),
    /**
     * Let DevicePic activates a feature which must be created by CKB-Code
     */
    ACTIVATE_FEATURE,
    /**
     * Let DevicePic activates a feature which must be created by CKB-Code
     */
    TEMPORARY_FEATURE,
    /**
     * Let the DevicePic set the value VALID_CALIBRATION_DATA to one. Appearantly the calibration in Laboratory was either successful
     * or the data was manually copied to flash via CKB and the USB command.
     */
    SET_CALIBRATION_VALID,
    /**
     * Change pulsOffset for this intensity (currently selected).
     * The scan for the best pulsOffset will not change all intensities, because it is unusual to scan for all intensities.
     * So it is possible to adjust each intensity that needs it to another Value.
     */
    ADJUST_PULSE_OFFSET_CURRENT_INTENSITY(0x104),
    /**
     * Change pulsOffset for all intensity. Use this for a scan of all intensities.
     */
    ADJUST_PULSE_OFFSET_ALL_INTENSITIES,
    /**
     * do scan for pulsoffset validation
     */
    SCAN_PULSE_OFFSET_VALIDATION,
    /**
     * execute captureRaw to lookup measurement without classification for specified channel, try ALC when cmdParam > 0
     */
    TEST_CHANNEL,
    /**
     * execute captureRaw to lookup measurement with classification for all channels one after the other, try ALC when cmdParam > 0
     */
    @Deprecated
    TEST_ALL_CHANNELS,
    /**
     * <p>Capture reference for test measurements.</p>
     * <p>CmdParam select execution context:</p>
     * <ul><li>cmdParam=0 Value 0 ^= kump -> call to TEST_CHANNEL with kombParams &lt;&lt;12 and myParams |= (1&lt;&lt;15)</li>
     * <li>cmdParam=0 Value 1 ^= humid -> call to TEST_CHANNEL with kombParams &lt;&lt;20 and myParams |= (1&lt;&lt;15)</li>
     * <li>cmdParam=0 Value 2 ^= channelNo -> call to TEST_CHANNEL with kombParams &lt;&lt;4 and myParams |= (1&lt;&lt;15)</li>
     * <li>cmdParam=0 Value 3 ^= alcMinWait -> call to TEST_CHANNEL with myParams |= (1&lt;&lt;15) (and alcMinWait was set by CKB)</li>
     * <li>cmdParam=0 Value 4 ^= alcMaxWait -> call to TEST_CHANNEL with myParams |= (1&lt;&lt;15) (and alcMaxWait was set by CKB)</li>
     * <li>cmdParam!=0 means result from previous call -> no recalculation, use static values afterwards</li></ul>
     * <p>cmdParam 1000: use cmdParam and kombParams of previous call to TEST_CHANNEL (or TEST_ALL_CHANNELS)</p>
     * <p>cmdParam -1000: use cmdParam and kombParams of previous call to TEST_CHANNEL (or TEST_ALL_CHANNELS)</p>
     */
    APPLY_TEST_CHANNEL_VALUES_AS_REF,
    /**
     * <p>Capture reference for test measurements.</p>
     * <p>CmdParam select execution context:</p>
     * <li>cmdParam=0 Value 0 ^= cmdParam=1000</li>
     * <li>cmdParam=0 Value 1 ^= cmdParam=-1000</li>
     * <li>cmdParam=0 Value 2 ^= kump -> call to TEST_CHANNEL with myParams |= (0&lt;&lt;15)</li>
     * <li>cmdParam=0 Value 3 ^= humid -> call to TEST_CHANNEL with myParams |= (1&lt;&lt;15)</li>
     */
    @Deprecated
    APPLY_TEST_ALL_CHANNELS_VALUES_AS_REF,
    ;

    private int numVal;
    /**
     * Counter used only while the constants are built. Enum constants are created before this
     * initializer runs, so the "= 0" resets it afterwards.
     */
    private static int lastNumVal = 0;

    /**
     * Static helpers are needed because an enum constructor may not refer to a non-constant static
     * field directly.
     */
    private static void setLastNumVal(int lastNumVal) {
        Command.lastNumVal = lastNumVal;
    }

    private static int incLastNumVal() {
        return ++lastNumVal;
    }

    Command() {
        this.numVal = incLastNumVal();
    }

    Command(int numVal) {
        this.numVal = numVal;
        setLastNumVal(numVal);
    }

    public int getNumVal() {
        return numVal;
    }

    /**
     * Filled after all constants exist. Two constants with the same code would leave only the
     * later one in the map.
     */
    private static Map<Integer, Command> map = new TreeMap<>();

    static {
        for (Command command : Command.values()) {
            map.put(command.getNumVal(), command);
        }
    }

    /**
     * An instance method, so it is called on any constant, usually UNKNOWN. It returns null for a
     * code with no constant.
     */
    public Command getEnum(int val) {
        return map.get(val);
    }
}
