/*
 * Maps each parameter constant to the numeric code sent as a report key, and maps codes back to
 * constants. A constant without an argument gets the previous constant's code plus one through a
 * shared static counter. A constant with an argument sets its own code and restarts the counter
 * there. The static block then fills a TreeMap from code to constant for getEnum. Because codes
 * depend on position, inserting, removing or reordering a constant shifts the code of every
 * following implicit constant up to the next explicit one.
 */
package de.talvatia.quantiflash.hid;

import de.talvatia.common.INumberedEnumeration;

import java.util.Map;
import java.util.TreeMap;

/**
 * List of all possible GetSetParameters
 */
public enum GetSetParameter implements INumberedEnumeration {
    /**
     * With codes counting on from here, FIRMWARE_VERSION is 0x01 and ERROR is 0x05; likewise
     * CPU_SIGNATURE is 0x11 and COUNT_RATE is 0x101.
     */
    STATUS(0x00), /* 0x00 */
    FIRMWARE_VERSION,
    HARDWARE_VERSION,
    SERIAL,
    ACTIVE_CHANNEL,
    ERROR,
    CPU_ID(0x10), /* 0x10 */
    CPU_SIGNATURE,
    CPU_REVISION,
    CPU_FLASH_SIZE,
    CPU_UNIQUE_ID,
    MAINBOARD_VERSION(0x20), /* 0x20 */
    FRONTPANEL_VERSION,
    LEDCARD_VERSION,
    HARDWARE_CONFIGURATION,
    BATTERY_CAPACITY,
    BATTERY_RESISTANCE,
    BATTERY_EOC,
    BATTERY_RSENSE,

    PULSE_INTENSITY_LINEAR(0x100), /* 0x100 */
    COUNT_RATE,
    PULSE_DURATION,
    ACTIVE_PULSE_SHAPE,
    PULSE_INTENSITY_LOG,
    TRIGGER_INTENSITY,
    RESET_TIMER,
    PULSE_OFFSET,
    TRIGGER_OFFSET,
    LED_CONTROL,
    LED_MODE,
    PULSES_AVAILABLE,
    PHOTODIODE_POTI,
    FEEDBACK_POTI,
    DISPLAY_INTENSITY,
    AUTO_PARAM_SLOPE,
    AUTO_PARAM_MAX_DIGIT,
    AUTO_PARAM_MAX_VOLTAGE,
    BATTERY_ALARM,
    BATTERY_ALARM_SOC,
    BATTERY_ALARM_MV,
    PARAM_MIN_DIGIT,
    MANUAL_INTENSITY,
    PROGRESS_VALUE,
    SCAN_RESULT,
    AUTO_PARAM_A0,
    AUTO_PARAM_A1,
    AUTO_PARAM_A2,
    ACTIVE_COLOR_CALIBRATION,
    CALIBRATION_NAME,
    ACTIVE_CALIBRATION_NAME,
    CHANNEL_NAME,
    /**
     * The run from 0x100 ends with CHANNEL_NAME at 0x11F, so this explicit 0x120 equals the next
     * implicit code; ALC_FACTOR then skips 0x121.
     */
    AVAILABLE_CHANNELS(0x120), /* 0x120 */
    ALC_FACTOR(0x122), /* 0x122 */
    ENABLED_CHANNELS,
    BATTERY_CHARGE_STATE(0x130), /* 0x130 */
    BATTERY_VOLTAGE,
    BATTERY_REMAINING_CAPACITY,
    BATTERY_TEMPERATURE,
    BATTERY_CURRENT,
    BATTERY_REMAINING_TIME,
    CURRENT_FL,
    CURRENT_TR,
    FEEDBACK_FL,
    CPU_TEMPERATURE,
    CPU_VREF,
    FEEDBACK_PEAK,
    MAX_AUTO_INTENSITY_LINEAR,
    FEATURES_AVAILABLE,
    CALIBRATION_VALID_UNTIL,
    CALIBRATION_VALID,
    MAX_POSSIBLE_DURATION,
    MAX_POSSIBLE_REPETITION,
    MIN_PARAM,
    MAX_PARAM,
    CALIB_TABLE_INTENSITY,
    CALIB_TABLE_DURATION_FACTOR,
    CALIB_TABLE_PULSE_OFFSET,
    CALIB_TABLE_PHOTODIODE_POTI,
    CALIB_TABLE_FEEDBACK_POTI,
    CALIB_TABLE_LENGTH,
    CALIB_TABLE_CRC,
    CALIB_TABLE_ACTIVE,
    USER_PULSE_OFFSET_DELTA,
    MIN_VALID_CURRENT_FL,
    MAX_VALID_CURRENT_FL,
    TRIGGER_SOURCE,
    CALIBRATION_DATE,
    CALIBRATION_TIME,
    AVAILABLE_COLOR_CALIBRATIONS,
    CALIBRATION_CHANNEL,
    TRIGGER_OUTPUT,

    REFERENCE_CFL_PULSE_OFFSET,
    REFERENCE_CFL_HIGH_OFFSET,
    REFERENCE_FEEDBACK_MAX_OFFSET,
    REFERENCE_FEEDBACK_PULSE,

    VALUE_CFL_PULSE_OFFSET,
    VALUE_CFL_HIGH_OFFSET,
    VALUE_FEEDBACK_MAX_OFFSET,
    VALUE_FEEDBACK_PULSE,

    RESULT_CFL_PULSE_OFFSET,
    RESULT_CFL_HIGH_OFFSET,
    RESULT_FEEDBACK_MAX_OFFSET,
    RESULT_FEEDBACK_PULSE;

    /**
     * Holds the code last handed out while the constants are built; its initializer runs only
     * after all constants exist and resets it to 0 at that point.
     */
    private static int lastNumVal = 0;
    private int numVal;
    /**
     * Filled in the static block rather than in the constructors, because this field is still null
     * while the constants are being constructed. If two constants had the same code, only the
     * later one would be kept here.
     */
    private static Map<Integer, GetSetParameter> map = new TreeMap<Integer, GetSetParameter>();

    static {
        for (GetSetParameter parameter : GetSetParameter.values()) {
            map.put(parameter.getNumVal(), parameter);
        }
    }

    /**
     * Takes the counter plus one and leaves the counter at that value for the next constant.
     */
    private GetSetParameter() {
        this.numVal = incLastNumVal();
    }

    private GetSetParameter(int newInitialValue) {
        this.numVal = newInitialValue;
        setLastNumVal(newInitialValue);
    }

    private static void setLastNumVal(int newInitialValue) {
        GetSetParameter.lastNumVal = newInitialValue;
    }

    private static int incLastNumVal() {
        return ++lastNumVal;
    }

    @Override
    public int getNumVal() {
        return numVal;
    }

    /**
     * Returns null for a code that no constant has, for example 0x121.
     */
    public static GetSetParameter getEnum(int numVal) {
        return map.get(numVal);
    }

}
