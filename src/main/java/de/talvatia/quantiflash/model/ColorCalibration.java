package de.talvatia.quantiflash.model;

import de.talvatia.application.UpdateType;
import de.talvatia.hid.InReport;
import de.talvatia.hid.OutReport;
import de.talvatia.quantiflash.hid.GetParamInReport;
import de.talvatia.quantiflash.hid.GetSetParameter;
import de.talvatia.quantiflash.hid.SetParamInReport;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * The ColorCalibration is a very special settings class based on the calibration mode (one color = one calibration
 * profile).
 * All settings depend on an individual LED mode.
 */
public class ColorCalibration extends AbstractLedModeBasedData {
    public final int calibrationNo;
    /**
     * Stays -1 until a CALIBRATION_CHANNEL report sets it.
     */
    public final SimpleIntegerProperty channel = new SimpleIntegerProperty(-1);
    public final SimpleStringProperty name = new SimpleStringProperty();

    /**
     * One entry per LEDMode, indexed by the mode's ordinal.
     */
    public final List<CalibrationLedAutoParam> autoParam = new ArrayList<>(LEDMode.values().length);

    /**
     * @param calibrationNo The number of this calibration.
     * @param id The ID of the setting.
     * @param subId The sub ID for further identification.
     */
    public ColorCalibration( int calibrationNo, int id, int subId ) {
        super( id, subId );
        this.calibrationNo = calibrationNo;

        // Filled in ordinal order so that getAutoParam(mode) finds the entry for every mode.
        for ( int i = 0; i < LEDMode.values().length; i++ )
            autoParam.add( new CalibrationLedAutoParam() );
    }

    /**
     * Gets the sub-class with the auto-parameter for the specified LED mode.
     * @param mode LED mode from which the parameters should be extracted.
     * @return Returns the parameters or NULL.
     */
    public CalibrationLedAutoParam getAutoParam( LEDMode mode ) {
        // Returns null only if the list holds fewer entries than there are modes.
        if ( mode.ordinal() < autoParam.size() )
            return autoParam.get( mode.ordinal() );
        return null;
    }

    /**
     * These accessors do not check for null, so a mode without an entry throws a
     * NullPointerException.
     */
    public SimpleFloatProperty getSlopeProperty( LEDMode mode ) { return getAutoParam( mode ).slope; }

    public SimpleIntegerProperty getMaxDigitProperty( LEDMode mode ) { return getAutoParam( mode ).maxDigit; }

    public SimpleFloatProperty getMaxVoltageProperty( LEDMode mode ) { return getAutoParam( mode ).maxVoltage; }

    public SimpleIntegerProperty getMinDigitProperty( LEDMode mode ) { return getAutoParam( mode ).minDigit; }

    /**
     * Always returns null. Updates need the current LED mode, so they go through the two-argument
     * variant.
     */
    @Override
    public UpdateType updateFromHIDInReport( InReport report ) {
        // This method has to be implemented because it is from the abstract super class.
        return null;
    }

    /**
     * Updates this data instance from the properties given by the HID parameter input report.
     * @param report The device instance input report.
     * @param currentMode The current device specific led mode.
     * @return Always NULL.
     */
    public UpdateType updateFromHIDInReport( InReport report, LEDMode currentMode ) {
        GetSetParameter param = null;
        byte subParam1 = 0;
        byte subparam2 = 0;
        byte subparam3 = 0;
        byte subParam4 = 0;
        int intValue = 0;
        float floatValue = 0;

        // Only parameter get and set reports are read. Any other report leaves param null, so
        // nothing changes and null is returned.
        if ( report instanceof GetParamInReport ) {
            GetParamInReport r = (GetParamInReport)report;
            param = r.getKey();
            subParam1 = r.getSubkey1();
            subparam2 = r.getSubkey2();
            subparam3 = r.getSubkey3();
            subParam4 = r.getSubkey4();
            intValue = r.getValueInt();
            floatValue = r.getValueFloat();
        }
        else if ( report instanceof SetParamInReport ) {
            SetParamInReport r = (SetParamInReport)report;
            param = r.getKey();
            subParam1 = r.getSubkey1();
            subparam2 = r.getSubkey2();
            subparam3 = r.getSubkey3();
            subParam4 = r.getSubkey4();
            intValue = r.getValueInt();
            floatValue = r.getValueFloat();
        }

        int subIndex = subParam4 << 8 | subparam3;

        if ( param != null ) {
            // Keys not listed here are ignored and do not touch the timestamp.
            switch ( param ) {
                case AUTO_PARAM_SLOPE:
                case AUTO_PARAM_MAX_DIGIT:
                case AUTO_PARAM_MAX_VOLTAGE:
                case PARAM_MIN_DIGIT:
                case AUTO_PARAM_A0:
                case AUTO_PARAM_A1:
                case AUTO_PARAM_A2: {
                    // Sub key 2 selects the LED mode; 0 means the current mode.
                    if ( subparam2 >= 0 && subparam2 < LEDMode.values().length ) {
                        // Sub key 2 must be within 0 to the mode count minus one. Negative or
                        // larger values skip the update and leave the timestamp unchanged.
                        CalibrationLedAutoParam p = getAutoParam(
                                subparam2 == 0 ? currentMode : translateHIDSubKeyLedValue( subparam2 ) );

                        // Both the int and the float value were read. This switch decides which
                        // one goes where: digit fields take the int, all others take the float.
                        switch ( param ) {
                            case AUTO_PARAM_SLOPE:
                                p.slope.set( floatValue );
                                break;
                            case AUTO_PARAM_MAX_DIGIT:
                                p.maxDigit.set( intValue );
                                break;
                            case AUTO_PARAM_MAX_VOLTAGE:
                                p.maxVoltage.set( floatValue );
                                break;
                            case PARAM_MIN_DIGIT:
                                p.minDigit.set( intValue );
                                break;
                            case AUTO_PARAM_A0:
                                p.a0.set( floatValue );
                                break;
                            case AUTO_PARAM_A1:
                                p.a1.set( floatValue );
                                break;
                            case AUTO_PARAM_A2:
                                p.a2.set( floatValue );
                                break;
                        }

                        // The timestamp moves only when a value was actually stored.
                        updateLastMillisec();
                    }

                    break;
                }
                case CALIBRATION_CHANNEL: {
                    channel.set( intValue );
                    updateLastMillisec();
                    break;
                }
            }
        }
        // Returns null on every path.
        return null;
    }

    /**
     * Always returns null. This class produces no out reports.
     */
    @Override
    public OutReport[] createHIDOutReports() {
        // This method has to be implemented because it is from the abstract super class.
        return null;
    }
}
