/*
 * Moves calibration data between the connected device and files. backupToFile reads the trigger
 * offset and each channel's settings through getCalibration, then builds a settings object from
 * appData and saves or exports it, choosing the format by file suffix. restoreFromFile loads a
 * file, again chosen by suffix, and passes it to one of the sendToDevice overloads, which write
 * parameters through the connector in a fixed order. appData.calibrationProcessing is set before a
 * backup or restore starts and cleared in its completion callback. Full-settings writes switch LED
 * control to manual first and restore the earlier mode in the last write's reply handler.
 */
package de.talvatia.quantiflash.model;

import de.talvatia.common.Format;
import de.talvatia.hid.CallbackOutReport;
import de.talvatia.hid.InReport;
import de.talvatia.hid.OutReport;
import de.talvatia.model.VersionNumber;
import de.talvatia.quantiflash.Application;
import de.talvatia.quantiflash.Connector;
import de.talvatia.quantiflash.QFConnector;
import de.talvatia.quantiflash.hid.GetSetParameter;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.util.Callback;

/**
 * Every operation sends requests through con and reads device state, such as firmware version,
 * channel list and active pulse settings, from appData; results arrive later in reply callbacks,
 * so public methods return before the work is done.
 */
public class CalibrationHandler
{
    /**
     * Used through the Connector interface, except in getCalibration, which casts it to
     * QFConnector; that method therefore throws ClassCastException for any other Connector
     * implementation.
     */
    final Connector con;
    /**
     * Shared model holding the firmware version, the available channels, the active pulse settings
     * and the calibrationProcessing flag that marks a backup or restore in progress.
     */
    final AppData appData;


    public CalibrationHandler( Connector con, final AppData appData ) {
        this.con = con;
        this.appData = appData;
    }

    /**
     * Requests the trigger offset, then the settings of every available channel, one request each.
     * The callback is started from the reply handler for the last listed channel rather than after
     * every reply, so earlier replies are expected to have come in by then.
     */
    public void getCalibration( final Callable<Boolean> callback ) {
        con.requestParameter( GetSetParameter.TRIGGER_OFFSET );
        // Read once here; each anonymous handler compares its own channel against the last element
        // of this same list.
        final List<Integer> channels = appData.device.availableChannels.get();
        for( int i = 0; i < channels.size(); i++ ) {
            // Final copy captured by the handler below, so each handler knows which channel's
            // reply it is handling.
            final Integer channel = channels.get(i);
            ((QFConnector)con).requestChannelSettings( channel.intValue(), true, new Callback<Boolean, Boolean>() {
                @Override
                public Boolean call( Boolean param ) {
                    // Completion is tied to the reply for the last channel in the list. With
                    // channels [1, 2, 3], the reply for channel 3 runs the callback. An empty
                    // channel list never runs it. Exceptions from the callback are printed and not passed on.
                    if( channel.intValue() == channels.get( channels.size() - 1 ).intValue() && callback != null ) {
                        try {
                            callback.call();
                        } catch( Exception exc ) {
                            exc.printStackTrace();
                        }
                    }
                    return null;
                }
            });
        }
    }


    /**
     * Picks the format from the file name suffix and returns true as soon as a read is started;
     * the file itself is written later, from getCalibration's callback. The order of checks
     * matters: ".cal2.xml" is tested before ".xml", so "a.cal2.xml" goes to the V2 writer while
     * "b.xml" goes to the legacy one.
     */
    public boolean backupToFile( final File saveFile, final Callable<Boolean> callback ) {
        if( saveFile.getName().endsWith(".yml") || saveFile.getName().endsWith(".yaml") || saveFile.getName().endsWith(".cal2.xml") ) {
            // Marks the backup as running while the asynchronous device read is outstanding; the
            // callback below clears it after the file is written.
            appData.calibrationProcessing.set( true );
            getCalibration( new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    // Runs only after the last channel reply, so the snapshot is built from
                    // appData once all requests have been answered.
                    final CalibrationSettingsV2 settings = CalibrationSettingsV2.factory( appData );
                    if( settings != null ) {
                        Application.getInstance().log( "saving data..." );
                        settings.saveToFile( saveFile );
                        // The caller's callback runs before calibrationProcessing is cleared, so
                        // it still sees the flag set.
                        if( callback != null )
                            callback.call();
                        appData.calibrationProcessing.set( false );
                        return true;
                    }
                    // getCalibration discards this result, so a null snapshot writes no file and
                    // reports nothing to the caller.
                    return false;
                }
                
            });
            return true;
        }
        
        // Legacy formats use CalibrationSettings. A ".cal2.xml" name never reaches this check,
        // because the branch above has already returned.
        if( saveFile.getName().endsWith(".calibration") || saveFile.getName().endsWith(".xml") )
        {
            appData.calibrationProcessing.set( true );
            getCalibration( new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    final CalibrationSettings settings = CalibrationSettings.factory( appData );
                    if( settings != null ) {
                        Application.getInstance().log( "saving data..." );
                        settings.saveToFile( saveFile );
                        if( callback != null )
                            callback.call();
                        appData.calibrationProcessing.set( false );
                        return true;
                    }
                    return false;
                }
                
            });
            return true;
        }
        // Text export writes only the correction table of the first channel (index 0) of the
        // legacy settings, together with the device firmware version.
        if( saveFile.getName().endsWith(".tsv") || saveFile.getName().endsWith(".txt") ) {
            appData.calibrationProcessing.set( true );
            getCalibration( new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    final CalibrationSettings settings = CalibrationSettings.factory( appData );
                    if( settings != null ) {
                        Application.getInstance().log( "exporting data..." );
                        settings.channels.get(0).calibTable.exportToTextFile( saveFile, appData.device.firmware.get() );
                        if( callback != null )
                            callback.call();
                        appData.calibrationProcessing.set( false );
                        return true;
                    }
                    return false;
                }
                
            });
            return true;
        }
        
        // An unknown suffix starts no request and leaves calibrationProcessing untouched.
        return false;
    }


    /**
     * Loads the file according to its suffix and starts writing it to the device. Returns true
     * once a write has started, and false when the suffix is unknown or every loader that applies
     * has failed. The device writes finish asynchronously; done then runs the caller's callback
     * and clears calibrationProcessing.
     */
    public boolean restoreFromFile( final File file, final Callable<Boolean> callback ) {
        // One completion handler shared by all formats, so every successful restore ends the same
        // way.
        final Callable<Boolean> done = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                if( callback != null )
                    callback.call();
                appData.calibrationProcessing.set( false );
                return null;
            }
        };

        // If the V2 load of a ".cal2.xml" file fails, there is no return here: the name also ends
        // with ".xml", so the legacy loaders below get a try. For example, a V2 loader returning
        // null for "x.cal2.xml" leads on to the CalibrationSettings loader.
        if(    file.getName().endsWith(".yml")
            || file.getName().endsWith(".yaml")
            || file.getName().endsWith(".cal2.xml") )
        {
            final CalibrationSettingsV2 calSettings = CalibrationSettingsV2.loadFromFile( file, appData.device.firmware.get() );
            if( calSettings != null ) {
                // Set only after a successful load, so a file that fails to load leaves the flag
                // as it was.
                appData.calibrationProcessing.set( true );
                sendToDevice( calSettings, done );
                return true;
            }
        }
        
        // If CalibrationSettings cannot read the file, the older backup layout is tried next; only
        // when both loaders return null does the method go on to the text check and finally return
        // false.
        if( file.getName().endsWith(".calibration") || file.getName().endsWith(".xml") ) {
            final CalibrationSettings calSettings = CalibrationSettings.loadFromFile( file, appData.device.firmware.get() );
            if( calSettings != null ) {
                appData.calibrationProcessing.set( true );
                sendToDevice( calSettings, done );
                return true;
            } else {
                // try it with the previous version of backup files
                final OldCalibrationSettings oldCalSettings = OldCalibrationSettings.loadFromFile( file );
                if( oldCalSettings != null ) {
                    appData.calibrationProcessing.set( true );
                    sendToDevice( oldCalSettings, done );
                    return true;
                }
            }
        }

        // Text files restore only a correction table, always to channel 0, through the CalibTable
        // overload. Parse and read errors are shown in a popup, and the method then returns false
        // without setting the flag.
        if( file.getName().endsWith(".tsv") || file.getName().endsWith(".txt") ) {
            try {
                byte channelId = 0x00;
                // The import runs before the flag is set, so an exception here leaves
                // calibrationProcessing unchanged.
                CalibrationSettings.CalibTable calTab = CalibrationSettings.CalibTable.importFromTextFile( file, appData.device.firmware.get() );
                appData.calibrationProcessing.set( true );
                sendToDevice( channelId, calTab, done );
                return true;
            } catch( NumberFormatException exc ) {
                Application.getInstance().showPopupMessage( exc.getMessage() );
                exc.printStackTrace();
            } catch( IOException exc ) {
                Application.getInstance().showPopupMessage( exc.getMessage() );
                exc.printStackTrace();
            }
        }

        // Reached for unknown suffixes and for known suffixes whose loaders all returned null.
        return false;
    }


    /**
     * Writes a full V2 settings set. LED control is switched to manual in both the model and the
     * device first. All further writes are sent from the reply to a trigger-offset request, so
     * they start only after that reply arrives. The final LED_CONTROL write restores the earlier
     * mode, and its reply runs the callback.
     */
    public void sendToDevice( final CalibrationSettingsV2 cal, final Callable<Boolean> callback ) {
        final PulseSettings pulseSettings = appData.getActivePulseSettings();
        // Saved before the override so the last write can put back the mode that was active before
        // the restore.
        final LEDControl oldControl = pulseSettings.ledControl.get();
        pulseSettings.ledControl.set( LEDControl.MANUALLY );
        con.setParameter( GetSetParameter.LED_CONTROL, LEDControl.MANUALLY.ordinal() );
        con.requestParameter( GetSetParameter.LED_CONTROL );
        
        // apply all settings
        con.requestParameter( GetSetParameter.TRIGGER_OFFSET, new CallbackOutReport() {
            @Override
            public Integer call( OutReport tx, InReport rx ) throws Exception {
                // apply global settings
                if( cal.DateTime != null && appData.device.firmware.get().leastwise(Application.FW_V2_1) )
                {
                    // Date and time are written only when the file has a timestamp and the device
                    // firmware is at least FW_V2_1; each value is read back after it is written.
                    con.setParameter( GetSetParameter.CALIBRATION_DATE, Format.convertDate( cal.DateTime ) );
                    con.setParameter( GetSetParameter.CALIBRATION_TIME, Format.convertTime( cal.DateTime ) );
                    con.requestParameter( GetSetParameter.CALIBRATION_DATE );
                    con.requestParameter( GetSetParameter.CALIBRATION_TIME );
                }
                
                // apply channel settings
                for( final CalibrationSettingsV2.Channel ch : cal.Channels ) {
                    final byte idx = ch.Index;

                    // The channel name is written only when the connector supports block
                    // parameters. A null name falls back to the default name that ChannelBaseData
                    // gives for this index.
                    if( con.supportBlockParams() )
                        con.setChannelBlockParameter( GetSetParameter.CHANNEL_NAME, idx, (ch.Name != null) ? ch.Name : new ChannelBaseData(idx).getName() );

                    // apply LED settings
                    for( final CalibrationSettingsV2.ChannelLedParam param : ch.LEDs ) {
                        // LED parameters are written per channel and per LED mode listed in the
                        // file; modes the file omits are left unchanged on the device.
                        final LEDMode led = param.Ident.getLedMode();
                        con.setLedChannelParameter( GetSetParameter.PULSE_OFFSET, idx, led, param.PulseOffset.intValue() );
                        con.setLedChannelParameter( GetSetParameter.PHOTODIODE_POTI, idx, led, param.PhotodiodePoti.intValue() );
                        con.setLedChannelParameter( GetSetParameter.FEEDBACK_POTI, idx, led, param.FeedbackPoti.intValue() );
                    }
                    
                    // reset the user pulse offset delta before writing the correction table
                    if( appData.device.firmware.get().leastwise(Application.FW_V1_5) ) {
                        // Written before CALIB_TABLE_LENGTH and the line writes, so the per-line
                        // deltas written below at indices 0 to n-1 follow the reset rather than
                        // being overwritten by it.
                        con.setChannelListParameter( GetSetParameter.USER_PULSE_OFFSET_DELTA, idx, 256, 0 );
                    }

                    // apply calibration table
                    con.setChannelParameter( GetSetParameter.CALIB_TABLE_LENGTH, idx, ch.CorrectionTable.Length.intValue() );
                    // Line i is written at list index i. The length sent above comes from the
                    // table's Length field, not from Lines.size().
                    for( int i = 0; i < ch.CorrectionTable.Lines.size(); i++ ) {
                        final CalibrationSettingsV2.ChannelCorrectionLine cline = ch.CorrectionTable.Lines.get(i);
                        con.setChannelListParameter( GetSetParameter.CALIB_TABLE_INTENSITY, idx, i, cline.Digit.shortValue() );
                        // The duration factor is sent only when the firmware is older than FW_V2_2
                        // and the line carries one; on FW_V2_2 or newer it is skipped even if
                        // present in the file.
                        if( !appData.device.firmware.get().leastwise(Application.FW_V2_2) && cline.DurationFactor != null ) {
                            con.setChannelListParameter( GetSetParameter.CALIB_TABLE_DURATION_FACTOR, idx, i, cline.DurationFactor.floatValue() );
                        }
                        con.setChannelListParameter( GetSetParameter.CALIB_TABLE_PULSE_OFFSET, idx, i, cline.PulseOffset.shortValue() );
                        con.setChannelListParameter( GetSetParameter.CALIB_TABLE_PHOTODIODE_POTI, idx, i, cline.PhotodiodePoti.shortValue() );
                        con.setChannelListParameter( GetSetParameter.CALIB_TABLE_FEEDBACK_POTI, idx, i, cline.FeedbackPoti.shortValue() );
                        if( appData.device.firmware.get().leastwise(Application.FW_V1_5) ) {
                            con.setChannelListParameter( GetSetParameter.USER_PULSE_OFFSET_DELTA, idx, i, cline.UserOffset.byteValue() );
                        }
                    }
                    // The CRC stored in the file is sent after all lines, as loaded.
                    con.setChannelParameter( GetSetParameter.CALIB_TABLE_CRC, idx, ch.CorrectionTable.CRC_2.intValue() );
                    // The active flag exists only from FW_V1_4; older firmware gets the table
                    // without it.
                    if( appData.device.firmware.get().leastwise(Application.FW_V1_4) )
                        con.setChannelParameter( GetSetParameter.CALIB_TABLE_ACTIVE, idx, ch.CorrectionTable.Active.intValue() );
                    
                    // apply intensity filter settings
                    if( ch.MinCurrentFL != null )
                        con.setChannelParameter( GetSetParameter.MIN_VALID_CURRENT_FL, idx, ch.MinCurrentFL.intValue() );
                    // Both current limits are optional and are written independently, so a file
                    // may set only one of them.
                    if( ch.MaxCurrentFL != null )
                        con.setChannelParameter( GetSetParameter.MAX_VALID_CURRENT_FL, idx, ch.MaxCurrentFL.intValue() );
                }
                
                // auto calibration
                for( final CalibrationSettingsV2.Calibration calibration : cal.Calibrations ) {
                    // Auto-calibration entries carry their own index, separate from the channel
                    // list above.
                    final byte idx = calibration.Index;

                    // apply LED settings
                    for( final CalibrationSettingsV2.CalibLedAutoParam param : calibration.LEDs ) {
                        final LEDMode led = param.Ident.getLedMode();
                        con.setLedCalibrationParameter( GetSetParameter.AUTO_PARAM_MAX_DIGIT, idx, led, param.MaxDigit.intValue() );
                        // The maximum signal is optional. The three coefficients are written only
                        // for firmware at least FW_V2_1.
                        if( param.MaxSignal != null )
                            con.setLedCalibrationParameter( GetSetParameter.AUTO_PARAM_MAX_VOLTAGE, idx, led, param.MaxSignal.floatValue() );
                        if( appData.device.firmware.get().leastwise(Application.FW_V2_1) ) {
                            con.setLedCalibrationParameter( GetSetParameter.AUTO_PARAM_A0, idx, led, param.A0.floatValue() );
                            con.setLedCalibrationParameter( GetSetParameter.AUTO_PARAM_A1, idx, led, param.A1.floatValue() );
                            con.setLedCalibrationParameter( GetSetParameter.AUTO_PARAM_A2, idx, led, param.A2.floatValue() );
                        }
                    }
                }
                
                // The trigger offset is written only when the file has one; otherwise the device
                // keeps its current value.
                if( cal.TriggerOffset != null )
                    con.setParameter( GetSetParameter.TRIGGER_OFFSET, cal.TriggerOffset.intValue() );
                // The last write restores the saved LED mode, and its reply runs the callback, so
                // the caller learns of completion only after every earlier write in this handler
                // has been sent.
                con.setParameter( GetSetParameter.LED_CONTROL, oldControl.ordinal(), new CallbackOutReport() {
                    @Override
                    public Integer call( OutReport tx, InReport rx ) throws Exception {
                        if( callback != null )
                            callback.call();
                        return null;
                    }
                });
                return null;
            }
        });
    }


    /**
     * Writes a single V2 correction table to channel ch. Unlike the full restore, it does not
     * switch LED control, set the active flag or touch calibrationProcessing. The sequence is
     * delta reset, length, lines, then CRC.
     */
    public void sendToDevice( final byte ch, final CalibrationSettingsV2.ChannelCorrectionTable table, final Callable<Boolean> callback )
    {
        if( appData.device.firmware.get().leastwise( Application.FW_V1_5 ) )
            con.setChannelListParameter( GetSetParameter.USER_PULSE_OFFSET_DELTA, ch, 256, 0 );

        con.setChannelParameter( GetSetParameter.CALIB_TABLE_LENGTH, ch, table.Length.intValue() );
        for( int i = 0; i < table.Lines.size(); i++ )
        {
            CalibrationSettingsV2.ChannelCorrectionLine line = table.Lines.get(i);
            con.setChannelListParameter( GetSetParameter.CALIB_TABLE_INTENSITY, ch, i, line.Digit.shortValue() );

            // Same firmware rule as the full V2 restore: the duration factor is sent only below
            // FW_V2_2 and only when present.
            if( !appData.device.firmware.get().leastwise( Application.FW_V2_2 ) && line.DurationFactor != null )
                con.setChannelListParameter( GetSetParameter.CALIB_TABLE_DURATION_FACTOR, ch, i, line.DurationFactor.floatValue() );

            con.setChannelListParameter( GetSetParameter.CALIB_TABLE_PULSE_OFFSET, ch, i, line.PulseOffset.shortValue() );
            con.setChannelListParameter( GetSetParameter.CALIB_TABLE_PHOTODIODE_POTI, ch, i, line.PhotodiodePoti.shortValue() );
            con.setChannelListParameter( GetSetParameter.CALIB_TABLE_FEEDBACK_POTI, ch, i, line.FeedbackPoti.shortValue() );

            if( appData.device.firmware.get().leastwise( Application.FW_V1_5 ) )
                con.setChannelListParameter( GetSetParameter.USER_PULSE_OFFSET_DELTA, ch, i, line.UserOffset.byteValue() );
        }
        con.setChannelParameter( GetSetParameter.CALIB_TABLE_CRC, ch, table.CRC_2.intValue() );
        // This read request serves only as a completion marker: its reply, after the queued
        // writes, runs the callback.
        con.requestParameter( GetSetParameter.LED_CONTROL, new CallbackOutReport() {
            @Override
            public Integer call( OutReport tx, InReport rx ) throws Exception {
                if( callback != null )
                    callback.call();
                return null;
            }
        });
    }


    /**
     * Legacy-table version of the overload above, used by restoreFromFile for text imports; the
     * same write order, with fields taken from CalibTable.
     */
    public void sendToDevice( final byte ch, final CalibrationSettings.CalibTable table, final Callable<Boolean> callback )
    {
        if( appData.device.firmware.get().leastwise( Application.FW_V1_5 ) )
            con.setChannelListParameter( GetSetParameter.USER_PULSE_OFFSET_DELTA, ch, 256, 0 );

        con.setChannelParameter( GetSetParameter.CALIB_TABLE_LENGTH, ch, table.length );
        
        for( int i = 0; i < table.lines.size(); i++ )
        {
            final CalibrationSettings.CalibLine line = table.lines.get(i);
            con.setChannelListParameter( GetSetParameter.CALIB_TABLE_INTENSITY, ch, i, line.intensity );
            // Unlike the V2 overload there is no presence check, so below FW_V2_2 every line's
            // durationFactor is unboxed and sent.
            if( !appData.device.firmware.get().leastwise( Application.FW_V2_2 ) )
                con.setChannelListParameter( GetSetParameter.CALIB_TABLE_DURATION_FACTOR, ch, i, line.durationFactor.floatValue() );
            con.setChannelListParameter( GetSetParameter.CALIB_TABLE_PULSE_OFFSET, ch, i, line.pulseOffset );
            con.setChannelListParameter( GetSetParameter.CALIB_TABLE_PHOTODIODE_POTI, ch, i, line.photodiodePoti );
            con.setChannelListParameter( GetSetParameter.CALIB_TABLE_FEEDBACK_POTI, ch, i, line.feedbackPoti );
            if( appData.device.firmware.get().leastwise( Application.FW_V1_5 ) )
                con.setChannelListParameter( GetSetParameter.USER_PULSE_OFFSET_DELTA, ch, i, line.userPulseOffsetDelta );
        }
        // The CRC is sent as stored in the table and follows the last line write.
        con.setChannelParameter( GetSetParameter.CALIB_TABLE_CRC, ch, table.crc );
        con.requestParameter( GetSetParameter.LED_CONTROL, new CallbackOutReport() {
            @Override
            public Integer call( OutReport tx, InReport rx ) throws Exception {
                if( callback != null )
                    callback.call();
                return null;
            }
        });
    }


    /**
     * Writes legacy settings. Only the first entry of cal.channels is used, and everything goes to
     * channel 0. It uses the same manual-LED bracket and trigger-offset reply as the V2 restore.
     */
    public void sendToDevice( final CalibrationSettings cal, final Callable<Boolean> callback ) {
        final PulseSettings pulseSettings = appData.getActivePulseSettings();
        final CalibrationSettings.ChannelSettings chSettings = cal.channels.get( 0 );
        final LEDControl oldControl = pulseSettings.ledControl.get();
        pulseSettings.ledControl.set( LEDControl.MANUALLY );
        con.setParameter( GetSetParameter.LED_CONTROL, LEDControl.MANUALLY.ordinal() );
        con.requestParameter( GetSetParameter.LED_CONTROL );

        // apply all settings
        con.requestParameter( GetSetParameter.TRIGGER_OFFSET, new CallbackOutReport() {
            @Override
            public Integer call( OutReport tx, InReport rx ) throws Exception {
                // The legacy format holds one channel, so both the channel index and the
                // auto-parameter index are fixed at 0.
                final int idx = 0;
                final int ledSettingsIdx = 0;

                // apply LED settings
                for( final LEDMode led : appData.getChannelSettings(idx).getAvailableLEDModes() ) {
                    CalibrationSettings.LEDSettings ledSettings = null;
                    switch( led ) {
                    case BRIGHT: ledSettings = chSettings.bright; break;
                    case DARK: ledSettings = chSettings.dark; break;
                    case MEDIUM: ledSettings = chSettings.medium; break;
                    default: break;
                    }
                    
                    if( ledSettings != null ) {
                        con.setLedChannelParameter( GetSetParameter.PULSE_OFFSET, idx, led, ledSettings.pulseOffset );
                        con.setLedCalibrationParameter( GetSetParameter.AUTO_PARAM_MAX_DIGIT, ledSettingsIdx, led, ledSettings.maxDigit );
                        con.setLedCalibrationParameter( GetSetParameter.AUTO_PARAM_MAX_VOLTAGE, ledSettingsIdx, led, ledSettings.maxVoltage );
                        con.setLedChannelParameter( GetSetParameter.PHOTODIODE_POTI, idx, led, ledSettings.photodiodePoti );
                        con.setLedChannelParameter( GetSetParameter.FEEDBACK_POTI, idx, led, ledSettings.feedbackPoti );
                        // The coefficients are sent only when the firmware is at least FW_V2_1 and
                        // the file carries a0.
                        if( appData.device.firmware.get().leastwise( Application.FW_V2_1 ) && ledSettings.a0 != null ) {
                            con.setLedCalibrationParameter( GetSetParameter.AUTO_PARAM_A0, ledSettingsIdx, led, ledSettings.a0.floatValue() );
                            con.setLedCalibrationParameter( GetSetParameter.AUTO_PARAM_A1, ledSettingsIdx, led, ledSettings.a1.floatValue() );
                            con.setLedCalibrationParameter( GetSetParameter.AUTO_PARAM_A2, ledSettingsIdx, led, ledSettings.a2.floatValue() );
                        }
                    }
                }

                // Written unconditionally here, unlike the V2 restore, which writes the trigger
                // offset only when the file has one.
                con.setParameter( GetSetParameter.TRIGGER_OFFSET, chSettings.triggerOffset );

                // apply calibration table
                if( chSettings.calibTable.length > 0 && chSettings.calibTable.lines.size() > 0 )
                {
                    if( appData.device.firmware.get().leastwise( Application.FW_V1_5 ) )
                        con.setChannelListParameter( GetSetParameter.USER_PULSE_OFFSET_DELTA, idx, 256, 0 );

                    con.setChannelParameter( GetSetParameter.CALIB_TABLE_LENGTH, idx, chSettings.calibTable.length);
                    for( int i = 0; i < chSettings.calibTable.lines.size(); i++ )
                    {
                        CalibrationSettings.CalibLine line = chSettings.calibTable.lines.get(i);
                        con.setChannelListParameter( GetSetParameter.CALIB_TABLE_INTENSITY, idx, i, line.intensity );
                        if( !appData.device.firmware.get().leastwise( Application.FW_V2_2 ) )
                            con.setChannelListParameter( GetSetParameter.CALIB_TABLE_DURATION_FACTOR, idx, i, line.durationFactor.floatValue() );
                        con.setChannelListParameter( GetSetParameter.CALIB_TABLE_PULSE_OFFSET, idx, i, line.pulseOffset );
                        con.setChannelListParameter( GetSetParameter.CALIB_TABLE_PHOTODIODE_POTI, idx, i, line.photodiodePoti );
                        con.setChannelListParameter( GetSetParameter.CALIB_TABLE_FEEDBACK_POTI, idx, i, line.feedbackPoti );
                        if( appData.device.firmware.get().leastwise( Application.FW_V1_5 ) )
                            con.setChannelListParameter( GetSetParameter.USER_PULSE_OFFSET_DELTA, idx, i, line.userPulseOffsetDelta );
                    }
                    con.setChannelParameter( GetSetParameter.CALIB_TABLE_CRC, idx, chSettings.calibTable.crc );
                    // The active flag is written only for firmware at least FW_V1_4, and only
                    // inside the table branch, so it stays unchanged when the table is skipped.
                    if( appData.device.firmware.get().leastwise( Application.FW_V1_4 ) )
                        con.setChannelParameter( GetSetParameter.CALIB_TABLE_ACTIVE, idx, chSettings.calibTable.active );
                }
                // Restores the saved LED mode; its reply runs the callback and so signals
                // completion to restoreFromFile's done handler.
                con.setParameter( GetSetParameter.LED_CONTROL, oldControl.ordinal(), new CallbackOutReport() {
                    @Override
                    public Integer call( OutReport tx, InReport rx ) throws Exception {
                        if( callback != null )
                            callback.call();
                        return null;
                    }
                });
                return null;
            }
        });
    }


    /**
     * Set calibration settings to the device.
     */
    public void sendToDevice( final OldCalibrationSettings channelSettings, final Callable<Boolean> callback ) {
        // Oldest backup layout: LED values and trigger offset only, with no correction table and
        // no coefficients, inside the same manual-LED bracket as the other full restores.
        final PulseSettings pulseSettings = appData.getActivePulseSettings();
        final LEDControl oldControl = pulseSettings.ledControl.get();
        pulseSettings.ledControl.set( LEDControl.MANUALLY );
        con.setParameter( GetSetParameter.LED_CONTROL, LEDControl.MANUALLY.ordinal() );
        con.requestParameter( GetSetParameter.LED_CONTROL );

        // apply all settings
        con.requestParameter( GetSetParameter.TRIGGER_OFFSET, new CallbackOutReport() {
            @Override
            public Integer call( OutReport tx, InReport rx ) throws Exception {
                // Fixed at channel 0 and auto-parameter index 0, as in the legacy
                // CalibrationSettings restore.
                final int idx = 0;
                final int ledSettingsIdx = 0;

                // apply LED settings
                for( final LEDMode led : appData.getChannelSettings(idx).getAvailableLEDModes() ) {
                    OldCalibrationSettings.LEDSettings ledSettings = null;
                    switch( led ) {
                    case BRIGHT: ledSettings = channelSettings.bright; break;
                    case DARK: ledSettings = channelSettings.dark; break;
                    case MEDIUM: ledSettings = channelSettings.medium; break;
                    default: break;
                    }
                    
                    if( ledSettings != null ) {
                        con.setLedChannelParameter( GetSetParameter.PULSE_OFFSET, idx, led, ledSettings.pulseOffset );
                        con.setLedCalibrationParameter( GetSetParameter.AUTO_PARAM_MAX_DIGIT, ledSettingsIdx, led, ledSettings.maxDigit );
                        con.setLedCalibrationParameter( GetSetParameter.AUTO_PARAM_MAX_VOLTAGE, ledSettingsIdx, led, ledSettings.maxVoltage );
                        con.setLedChannelParameter( GetSetParameter.PHOTODIODE_POTI, idx, led, ledSettings.photodiodePoti );
                        con.setLedChannelParameter( GetSetParameter.FEEDBACK_POTI, idx, led, ledSettings.feedbackPoti );
                    }
                }

                // Sent after all LED values and before LED control is restored.
                con.setParameter( GetSetParameter.TRIGGER_OFFSET, channelSettings.triggerOffset );

                // The reply to the final LED_CONTROL write runs the callback, so completion
                // follows the last write of this sequence.
                con.setParameter( GetSetParameter.LED_CONTROL, oldControl.ordinal(), new CallbackOutReport() {
                    @Override
                    public Integer call( OutReport tx, InReport rx ) throws Exception {
                        if( callback != null )
                            callback.call();
                        return null;
                    }
                });
                return null;
            }
        });
    }
}
