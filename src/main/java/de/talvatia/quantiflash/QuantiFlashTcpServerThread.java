/*
 * Runs a line-based text command server over TCP through which a client can query and set the
 * light source's parameters. Each received line is split into a command and an argument, and
 * numeric suffixes such as ":intensity3" are folded into placeholder forms with their numbers kept
 * in an index array. One switch then dispatches the command. Handlers read or change the shared
 * AppData model, send parameter reports to the USB thread, queue messages on the high-level
 * thread, or fill a field in the home or service menu controller and fire that control's action,
 * as if a user had edited it. Replies go back to the client through sendMessage, and no command
 * runs while the device reports itself disconnected.
 */
package de.talvatia.quantiflash;

import de.talvatia.application.Message;
import de.talvatia.application.TcpServerThread;
import de.talvatia.common.Format;
import de.talvatia.hid.CallbackOutReport;
import de.talvatia.hid.InReport;
import de.talvatia.hid.OutReport;
import de.talvatia.model.StateEnum;
import de.talvatia.quantiflash.hid.GetParamInReport;
import de.talvatia.quantiflash.hid.GetParamOutReport;
import de.talvatia.quantiflash.hid.GetSetParameter;
import de.talvatia.quantiflash.hid.SetParamOutReport;
import de.talvatia.quantiflash.model.AppData;
import de.talvatia.quantiflash.model.CalibrationLedAutoParam;
import de.talvatia.quantiflash.model.Capability;
import de.talvatia.quantiflash.model.ChannelSettings;
import de.talvatia.quantiflash.model.DeviceData;
import de.talvatia.quantiflash.model.Feature;
import de.talvatia.quantiflash.model.LEDControl;
import de.talvatia.quantiflash.model.LEDMode;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.property.FloatProperty;
import javafx.util.Callback;

import socketfx.FxSocketServer;

/**
 * Server thread whose socket server passes each received text line to the nested listener; the
 * port comes from the base class through getSocketPort.
 */
public class QuantiFlashTcpServerThread extends TcpServerThread {

    /**
     * Naming the thread after its class makes it recognisable in logs and thread dumps, here as
     * "QuantiFlashTcpServerThread".
     */
    public QuantiFlashTcpServerThread() {
        super();
        setName(getClass().getSimpleName());
    }

    /**
     * Called by the base class to build the socket server; every instance gets its own listener,
     * so the command parsing below is the only consumer of incoming lines.
     */
    @Override
    protected FxSocketServer createServer() {
        // The listener is an inner class, so it reaches getApplication and sendMessage of this
        // thread without any extra wiring.
        QuantiFlashFxSocketListener listener = new QuantiFlashFxSocketListener();
        return new FxSocketServer(listener, getSocketPort(), 0);
    }

    /**
     * Turns each incoming line into zero or one action on the device or GUI, plus zero or more
     * reply lines. Some replies are sent later from USB callbacks rather than during onMessage.
     */
    class QuantiFlashFxSocketListener extends TcpServerThread.FxSocketListener {
        /**
         * Handles one line; null and empty lines are dropped without a reply, but a line of blanks
         * passes the check, trims to "", becomes ":" below and gets "ERROR! Unknown command." when
         * the device is connected.
         */
        @Override
        public void onMessage(String line) {
            if ((line != null) && !line.equals("")) {
                // Both menu controllers are looked up on every line, because many handlers work by
                // editing their fields and firing their actions; if either is missing the line is
                // rejected before any parsing.
                MenuServiceController controllerService = (MenuServiceController) getApplication().getApplicationController().getController("menu:SERVICE");
                if(controllerService == null) {
                    sendMessage("ERROR! Internal service controller detection error.");
                    return;
                }
                // Missing home controller ends handling here with an error reply, even for
                // commands such as "*idn?" that never touch it.
                MenuHomeController controllerHome = (MenuHomeController) getApplication().getApplicationController().getController("menu:HOME");
                if(controllerHome == null) {
                    sendMessage("ERROR! Internal home controller detection error.");
                    return;
                }
                // Lower-casing makes command matching case-insensitive, so ":PULSE:SHAPE?" and
                // ":pulse:shape?" hit the same case; the argument is lower-cased too, which is why
                // later comparisons use lower-case literals.
                String msg = line.trim().toLowerCase();
                String cmd = msg;
                // arg stays "" when the line has no separator, so setters sent without a value see
                // an empty string, not null.
                String arg = "";
                // rawArg is cut from the untrimmed-case line, so file names for calibration import
                // and export keep their original case, unlike arg.
                String rawArg = "";
                // An '=' takes priority over a space as separator: ":PULSE:DURATION 5" gives cmd
                // ":pulse:duration" and arg "5", while ":calib:import = My Cal.TXT" gives rawArg
                // "My Cal.TXT" with its inner space kept.
                if(msg.indexOf("=") >= 0) {
                    cmd = msg.substring(0, msg.indexOf("=")).trim();
                    arg = msg.substring(msg.indexOf("=") + 1).trim();
                    rawArg = line.trim().substring(line.trim().indexOf("=") + 1).trim();
                } else if(msg.indexOf(" ") >= 0) {
                    cmd = msg.substring(0, msg.indexOf(" ")).trim();
                    arg = msg.substring(msg.indexOf(" ") + 1).trim();
                    rawArg = line.trim().substring(line.trim().indexOf(" ") + 1).trim();
                }
                // Holds the numbers cut out of the command in the order found; slots not filled
                // stay 0, and the handlers below only read slot 0.
                int[] arrIndex = new int[10];
                // Matches a colon, a lower-case word or underscores, then digits: in
                // ":calib:table:intensity12?" only ":intensity12" matches, because ":calib" and
                // ":table" are followed by a colon, not a digit.
                Pattern pattern = Pattern.compile("(\\:[a-z_]+)(\\d+)");
                Matcher matcher = pattern.matcher(cmd);
                int k = 0;
                // Each pass stores the digits and replaces them with "(k)", e.g.
                // ":calib:table:intensity12?" becomes ":calib:table:intensity(0)?" with
                // arrIndex[0] = 12, and ":calib:a2?" becomes ":calib:a(0)?" with arrIndex[0] = 2.
                // The matcher is rebuilt on the new string because replaceFirst returns a copy,
                // and a rewritten part such as ":intensity(0)" no longer matches, so the loop
                // ends; at most nine suffixes are rewritten.
                while(matcher.find() && (k < 9)) {
                    arrIndex[k] = Integer.parseInt(matcher.group(2));
                    cmd = matcher.replaceFirst("$1(" + k + ")");
                    k += 1;
                    matcher = pattern.matcher(cmd);
                }
                if (!cmd.startsWith("*") && !cmd.startsWith(":")) {
                    // Allow omission of the leading colon by clients
                    cmd = ":" + cmd;
                }
                // Logged after normalisation, so the log shows the placeholder form the switch
                // actually compares.
                getApplication().log("TCP Command: " + cmd);
                // The high-level thread owns the model, connector and USB thread used by all
                // handlers below.
                QuantiFlashThread highLevelQueue = (QuantiFlashThread) getApplication().getHighLevelQueue();
                // Every command, including "*idn?" and "*oper?", is refused while the device
                // reports itself disconnected.
                if(!highLevelQueue.getAppData().device.connected.get()) {
                    sendMessage("ERROR! device not connected.");
                } else {
                    AppData appData = highLevelQueue.getAppData();
                    Connector connector = highLevelQueue.getConnector();
                    // Read once per line, before dispatch; only the ":calib:a(0)" setter uses it,
                    // as the index word of its AUTO_PARAM reports.
                    int lastSerial = appData.getActiveChannelSettings().activeColorCalibration.get();
                    // Cases match the normalised command exactly; a trailing '?' marks a query,
                    // aliases share one body through stacked labels, and anything else reaches the
                    // default error.
                    switch(cmd) {
                        // Reply is "title, SW version, FW firmware, HW hardware-configuration",
                        // with the hardware configuration's getValue appended after a dash.
                        case "*idn?":
                            sendMessage(getApplication().getApplicationTitle() + ", SW " + getApplication().getSoftwareVersion()
                                    + ", FW " + appData.device.firmware.get()
                                    + ", HW " + appData.device.hardware.get() + "-" + appData.device.hardwareConfiguration.get().getValue());
                            break;
                        // Status byte query always answers "0".
                        case "*stb?":
                            sendMessage("0");
                            break;
                        // Builds a status word from single bits. Bit 0 is disconnected and bit 1
                        // connected; bit 2 is set unless the state is ERROR or NOINIT; bit 3 is
                        // RUN, SERVICE or SETUP while the interface is not busy; bit 4 is busy;
                        // bit 5 is STANDBY; bit 10 is service access mode; bit 11 is always set.
                        // Because this branch only runs when connected, bit 0 is always 0 here.
                        // Example: connected, RUN, idle, normal mode gives 2 + 4 + 8 + 2048 =
                        // 2062.
                        case "*oper?":
                            int oper = 0;
                            oper = ((appData.device.connected.get() ? 0 : 1) << 0) +
                                    ((appData.device.connected.get() ? 1 : 0) << 1) +
                                    ((((appData.device.statusFields.get().state.equals(StateEnum.ERROR)) || (appData.device.statusFields.get().state.equals(StateEnum.NOINIT))) ? 0 : 1) << 2) +
                                    ((((appData.device.statusFields.get().state.equals(StateEnum.RUN)) || (appData.device.statusFields.get().state.equals(StateEnum.SERVICE)) || (appData.device.statusFields.get().state.equals(StateEnum.SETUP))) && !appData.isInterfaceBusy() ? 1 : 0) << 3) +
                                    (((appData.isInterfaceBusy() ? 1 : 0)) << 4) +
                                    (((appData.device.statusFields.get().state.equals(StateEnum.STANDBY)) ? 1 : 0) << 5) +
                                    (0 << 6) +
                                    (0 << 7) +
                                    (0 << 8) +
                                    (0 << 9) +
                                    (((getApplication().appMode.isMode(AccessMode.SERVICE) ? 1 : 0)) << 10) +
                                    (1 << 11) +
                                    (0 << 12) +
                                    (0 << 13) +
                                    (0 << 14) +
                                    (0 << 15)
                            ;
                            // Sent as a decimal string, e.g. "2086" for connected, STANDBY, idle,
                            // normal mode (2 + 4 + 32 + 2048).
                            sendMessage("" + oper);
                            break;
                        // Answers the application title, the same text that starts the "*idn?"
                        // reply.
                        case ":sys:device?":
                            sendMessage(getApplication().getApplicationTitle());
                            break;
                        // Serial number is taken from the device model; the cast repeats what
                        // highLevelQueue already holds.
                        case ":sys:snumber?":
                            sendMessage(((QuantiFlashThread) getApplication().getHighLevelQueue()).getAppData().device.serial.get());
                            break;
                        // Answers the main window's current title, which can differ from the
                        // application title sent for ":sys:device?".
                        case ":sys:software?":
                            sendMessage(getApplication().getPrimaryStage().getTitle());
                            break;
                        // Progress value is sent as stored in the device model, converted with
                        // string concatenation.
                        case ":sys:progress?":
                            sendMessage("" + appData.device.progressValue.get());
                            break;
                        // Only devices with the AUTOMATIC_MODE capability answer; the reply is the
                        // upper-case name of the current LED control setting.
                        case ":led:control?":
                            if (!appData.device.hasCapability(Capability.AUTOMATIC_MODE)) {
                                sendMessage("ERROR! Feature not available.");
                            } else {
                                if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.AUTOMATIC)) {
                                    sendMessage("AUTOMATIC");
                                } else
                                if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.MANUALLY)) {
                                    sendMessage("MANUALLY");
                                }
                            }
                            break;
                        // Accepts "automatic"/"auto" and "manually"/"manual"/"man"; manual also
                        // needs the MANUAL_CONTROL feature. An unknown word or a refused feature
                        // leaves control null, so only the error reply goes out.
                        case ":led:control":
                            if (!appData.device.hasCapability(Capability.AUTOMATIC_MODE)) {
                                sendMessage("ERROR! Feature not available.");
                            } else {
                                LEDControl control = null;
                                if(arg.equalsIgnoreCase("automatic") || arg.equalsIgnoreCase("auto")) {
                                    control = LEDControl.AUTOMATIC;
                                    // The pulse settings' timestamp is refreshed as soon as "auto"
                                    // is given, even when the device is already in automatic mode
                                    // and nothing else changes.
                                    appData.getActivePulseSettings().updateLastMillisec();
                                } else if(arg.equalsIgnoreCase("manually") || arg.equalsIgnoreCase("manual") || arg.equalsIgnoreCase("man")) {
                                    if (!appData.device.isAllowedFeature(Feature.MANUAL_CONTROL)) {
                                        sendMessage("ERROR! Feature not available.");
                                    } else {
                                        control = LEDControl.MANUALLY;
                                    }
                                } else {
                                    sendMessage("ERROR! Unknown parameter.");
                                }
                                // Nothing is sent when the requested mode equals the current one,
                                // so repeating the command does not re-send reports.
                                if ((control != null) && !control.equals(appData.getActivePulseSettings().ledControl.get())) {
                                    // The model is updated first, then the Set report, then Get
                                    // reports that read back LED control and both intensity
                                    // values, so the model is refreshed from the device's answers.
                                    appData.getActivePulseSettings().ledControl.set(control);
                                    highLevelQueue.getUSBThread().sendOutReport(new SetParamOutReport(GetSetParameter.LED_CONTROL, 0, control.ordinal()));
                                    highLevelQueue.getUSBThread().sendOutReport(new GetParamOutReport(GetSetParameter.LED_CONTROL, 0));
                                    highLevelQueue.getUSBThread().sendOutReport(new GetParamOutReport(GetSetParameter.PULSE_INTENSITY_LINEAR, 0));
                                    highLevelQueue.getUSBThread().sendOutReport(new GetParamOutReport(GetSetParameter.PULSE_INTENSITY_LOG, 0));
                                    // Switching to manual also asks the connector for the active
                                    // channel's manual intensity, so the manual value is refreshed
                                    // too.
                                    if (control.equals(LEDControl.MANUALLY)) {
                                        connector.requestManualIntensity(appData.device.activeChannel.get());
                                    }
                                }
                            }
                            break;
                        // Only answers in manual mode; in automatic mode the client gets an error,
                        // and the reply is the active channel's LED mode name.
                        case ":led:mode?":
                            if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.AUTOMATIC)) {
                                sendMessage("ERROR! Command not available in automatic mode.");
                            } else
                            if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.MANUALLY)) {
                                if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.DARK)) {
                                    sendMessage("DARK");
                                } else
                                if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.MEDIUM)) {
                                    sendMessage("MEDIUM");
                                } else
                                if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.BRIGHT)) {
                                    sendMessage("BRIGHT");
                                } else
                                if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.OFF)) {
                                    sendMessage("OFF");
                                }
                            }
                            break;
                        // Changes the LED mode through the menu actions rather than the model, so
                        // the GUI's own handling runs; "off" is not accepted here, only dark,
                        // medium and bright.
                        case ":led:mode":
                            if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.AUTOMATIC)) {
                                sendMessage("ERROR! Command not available in automatic mode.");
                            } else
                            if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.MANUALLY)) {
                                ChannelSettings channel = appData.getActiveChannelSettings();
                                // The action goes to the home controller in normal access mode and
                                // to the service controller in service mode, matching the menu the
                                // user would see.
                                if (!getApplication().appMode.isMode(AccessMode.SERVICE)) {
                                    // A mode is only accepted when the active channel lists it as
                                    // available, e.g. "bright" on a channel without BRIGHT gets
                                    // "ERROR! Unsupported parameter.".
                                    if(arg.equalsIgnoreCase("dark") && channel.getAvailableLEDModes().contains(LEDMode.DARK)) {
                                        controllerHome.DarkAction(null);
                                    } else
                                    if(arg.equalsIgnoreCase("medium") && channel.getAvailableLEDModes().contains(LEDMode.MEDIUM)) {
                                        controllerHome.MediumAction(null);
                                    } else
                                    if(arg.equalsIgnoreCase("bright") && channel.getAvailableLEDModes().contains(LEDMode.BRIGHT)) {
                                        controllerHome.BrightAction(null);
                                    } else {
                                        sendMessage("ERROR! Unsupported parameter.");
                                    }
                                } else {
                                    if(arg.equalsIgnoreCase("dark") && channel.getAvailableLEDModes().contains(LEDMode.DARK)) {
                                        controllerService.DarkAction(null);
                                    } else
                                    if(arg.equalsIgnoreCase("medium") && channel.getAvailableLEDModes().contains(LEDMode.MEDIUM)) {
                                        controllerService.MediumAction(null);
                                    } else
                                    if(arg.equalsIgnoreCase("bright") && channel.getAvailableLEDModes().contains(LEDMode.BRIGHT)) {
                                        controllerService.BrightAction(null);
                                    } else {
                                        sendMessage("ERROR! Unsupported parameter.");
                                    }
                                }
                            }
                            break;
                        // In automatic mode the reply is the home intensity combo box value; in
                        // manual mode it is the home text field for the active channel's current
                        // LED mode.
                        case ":pulse:intensity?":
                        case ":alc:intensity?":
                            if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.AUTOMATIC)) {
                                sendMessage(controllerHome.ComboBoxIntensity.getValue());
                            } else
                            if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.MANUALLY)) {
                                if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.DARK)) {
                                    sendMessage(controllerHome.TextFieldIntensityALCDark.getText());
                                } else
                                if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.MEDIUM)) {
                                    sendMessage(controllerHome.TextFieldIntensityALCMedium.getText());
                                } else
                                if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.BRIGHT)) {
                                    sendMessage(controllerHome.TextFieldIntensityALCBright.getText());
                                }
                            }
                            break;
                        case ":pulse:intensity":
                        // Braces scope value to this case, since other cases declare their own
                        // variables named value.
                        case ":alc:intensity": {
                            Float value = null;
                            try {
                                // "off" maps to 0.0 on the linear scale and to negative infinity
                                // on the logarithmic scale, so it means no light in either mode.
                                if (arg.equalsIgnoreCase("OFF")) {
                                    if (appData.getActivePulseSettings().pulseIntensityModeLinear.get()) {
                                        value = 0.0f;
                                    } else {
                                        value = Float.NEGATIVE_INFINITY;
                                    }
                                } else
                                if (arg.length() > 0) {
                                    value = Format.parseFloat(arg);
                                }
                            } catch (NumberFormatException e) {
                                getApplication().log("NumberFormatException!!!");
                                e.printStackTrace();
                            }
                            if (value == null) {
                                sendMessage("ERROR! Invalid parameter.");
                                break;
                            }
                            // In automatic mode only the parameter of the active scale, linear or
                            // logarithmic, is written, and only when it differs from the stored
                            // value; the Set report is followed by a Get report that reads the
                            // value back.
                            if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.AUTOMATIC)) {
                                if (appData.getActivePulseSettings().pulseIntensityModeLinear.get() && (appData.getActivePulseSettings().pulseIntensityLinear.get() != value)) {
                                    appData.getActivePulseSettings().pulseIntensityLinear.set(value);
                                    highLevelQueue.getUSBThread().sendOutReport(new SetParamOutReport(GetSetParameter.PULSE_INTENSITY_LINEAR, 0, value.floatValue()));
                                    highLevelQueue.getUSBThread().sendOutReport(new GetParamOutReport(GetSetParameter.PULSE_INTENSITY_LINEAR, 0));
                                    appData.getActivePulseSettings().updateLastMillisec();
                                } else
                                if (!appData.getActivePulseSettings().pulseIntensityModeLinear.get() && (appData.getActivePulseSettings().pulseIntensityLog.get() != value)) {
                                    appData.getActivePulseSettings().pulseIntensityLog.set(value);
                                    highLevelQueue.getUSBThread().sendOutReport(new SetParamOutReport(GetSetParameter.PULSE_INTENSITY_LOG, 0, value.floatValue()));
                                    highLevelQueue.getUSBThread().sendOutReport(new GetParamOutReport(GetSetParameter.PULSE_INTENSITY_LOG, 0));
                                    appData.getActivePulseSettings().updateLastMillisec();
                                }
                            } else
                            if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.MANUALLY)) {
                                if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.DARK)) {
                                    appData.getActiveChannelSettings().getPulseIntensityProperty(LEDMode.DARK).set(value.intValue());
                                } else
                                if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.MEDIUM)) {
                                    appData.getActiveChannelSettings().getPulseIntensityProperty(LEDMode.MEDIUM).set(value.intValue());
                                } else
                                if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.BRIGHT)) {
                                    appData.getActiveChannelSettings().getPulseIntensityProperty(LEDMode.BRIGHT).set(value.intValue());
                                }
                                connector.setManualIntensity(appData.device.activeChannel.get(), value.intValue());
                                connector.requestManualIntensity(appData.device.activeChannel.get());
                                appData.getActiveChannelSettings().updateLastMillisec();
                            }
                            break;
                        }
                        // Duration is read from the home text field, so the reply is the text
                        // shown in the GUI, not a model value.
                        case ":pulse:duration?":
                        case ":alc:duration?":
                            sendMessage(controllerHome.TextFieldPulseDuration.getText());
                            break;
                        // Writes the lower-cased argument into the field and fires its action, so
                        // the GUI's own parsing and device update run; this code sends no reply of
                        // its own.
                        case ":pulse:duration":
                        case ":alc:duration":
                            controllerHome.TextFieldPulseDuration.setText(arg);
                            controllerHome.PulseDurationAction(null);
                            break;
                        // Count and rate are aliases for one text field and therefore return the
                        // same value.
                        case ":pulse:count?":
                        case ":alc:count?":
                        case ":pulse:rate?":
                        case ":alc:rate?":
                            sendMessage(controllerHome.TextFieldCountRate.getText());
                            break;
                        // Any of the four names fills the shared field and runs CountRateAction
                        // once.
                        case ":pulse:count":
                        case ":alc:count":
                        case ":pulse:rate":
                        case ":alc:rate":
                            controllerHome.TextFieldCountRate.setText(arg);
                            controllerHome.CountRateAction(null);
                            break;
                        // Trigger intensity query and setter both go through the home text field
                        // and its action, like duration.
                        case ":trigger:intensity?":
                            sendMessage(controllerHome.TextFieldTriggerIntensity.getText());
                            break;
                        case ":trigger:intensity":
                            controllerHome.TextFieldTriggerIntensity.setText(arg);
                            controllerHome.TriggerIntensityAction(null);
                            break;
                        // Answers the selected index as a decimal string; the JavaFX selection
                        // model gives -1 when nothing is selected.
                        case ":pulse:shape?":
                            sendMessage(new Integer(controllerHome.ComboBoxPulseShape.getSelectionModel().getSelectedIndex()).toString());
                            break;
                        // A non-integer argument gets "Unknown parameter", an out-of-range one
                        // "Invalid parameter": with three shapes, "2" selects the last one and "3"
                        // is refused.
                        case ":pulse:shape":
                            try {
                                int index = Integer.parseInt(arg);
                                if((index >= 0) && (index < controllerHome.ComboBoxPulseShape.getItems().size())) {
                                    // Selecting first and then firing the action lets the GUI send
                                    // the new shape just as a user choice would.
                                    controllerHome.ComboBoxPulseShape.getSelectionModel().select(index);
                                    controllerHome.ComboBoxPulseShapeAction(null);
                                } else {
                                    sendMessage("ERROR! Invalid parameter.");
                                }
                            } catch (NumberFormatException e) {
                                sendMessage("ERROR! Unknown parameter.");
                            }
                            break;
                        // Returns the item text in its own case, even though commands are matched
                        // in lower case.
                        case ":pulse:shape:name?":
                            sendMessage(controllerHome.ComboBoxPulseShape.getSelectionModel().getSelectedItem());
                            break;
                        case ":pulse:shape:name":
                            // the line is lower-cased above, the shape names are not
                            String shapeName = controllerHome.ComboBoxPulseShape.getItems().stream().filter(arg::equalsIgnoreCase).findFirst().orElse(null);
                            // Selecting the stored item rather than arg keeps the item's original
                            // case; with no match the selection is left unchanged.
                            if(shapeName != null) {
                                controllerHome.ComboBoxPulseShape.getSelectionModel().select(shapeName);
                                controllerHome.ComboBoxPulseShapeAction(null);
                            } else {
                                sendMessage("ERROR! Invalid parameter.");
                            }
                            break;
                        // Service-mode query of the service pulse toggle, answered as "ON" or
                        // "OFF".
                        case ":pulse:shape:service?":
                            if (!getApplication().appMode.isMode(AccessMode.SERVICE)) {
                                sendMessage("ERROR! Command only available in service mode.");
                            } else {
                                sendMessage(controllerService.ToggleButtonServicePulse.isSelected() ? "ON" : "OFF");
                            }
                            break;
                        case ":pulse:shape:service":
                            if (!getApplication().appMode.isMode(AccessMode.SERVICE)) {
                                sendMessage("ERROR! Command only available in service mode.");
                            } else {
                                // arg is already lower case, so "ON" and "on" both match; the
                                // toggle is set before its action fires, because the action reads
                                // the toggle state.
                                switch(arg) {
                                    case "on":
                                        controllerService.ToggleButtonServicePulse.setSelected(true);
                                        controllerService.MenuServicePulseAction(null);
                                        break;
                                    case "off":
                                        controllerService.ToggleButtonServicePulse.setSelected(false);
                                        controllerService.MenuServicePulseAction(null);
                                        break;
                                    default:
                                        sendMessage("ERROR! Unknown parameter.");
                                        break;
                                }
                            }
                            break;
                        // Needs manual LED control and service access mode; the reply is the
                        // service field for the current LED mode.
                        case ":pulse:offset?":
                            if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.AUTOMATIC)) {
                                sendMessage("ERROR! Command not available in automatic mode.");
                            } else
                            if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.MANUALLY)) {
                                if (!getApplication().appMode.isMode(AccessMode.SERVICE)) {
                                    sendMessage("ERROR! Command only available in service mode.");
                                } else {
                                    if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.DARK)) {
                                        sendMessage(controllerService.TextFieldPulseOffsetDark.getText());
                                    } else if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.MEDIUM)) {
                                        sendMessage(controllerService.TextFieldPulseOffsetMedium.getText());
                                    } else if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.BRIGHT)) {
                                        sendMessage(controllerService.TextFieldPulseOffsetBright.getText());
                                    }
                                }
                            }
                            break;
                        // Writes the argument into the offset field of the current LED mode and
                        // fires that field's action, so validation and sending follow the service
                        // menu's own path.
                        case ":pulse:offset":
                            if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.AUTOMATIC)) {
                                sendMessage("ERROR! Command not available in automatic mode.");
                            } else
                            if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.MANUALLY)) {
                                if (!getApplication().appMode.isMode(AccessMode.SERVICE)) {
                                    sendMessage("ERROR! Command only available in service mode.");
                                } else {
                                    if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.DARK)) {
                                        controllerService.TextFieldPulseOffsetDark.setText(arg);
                                        controllerService.PulseOffsetDarkAction(null);
                                    } else if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.MEDIUM)) {
                                        controllerService.TextFieldPulseOffsetMedium.setText(arg);
                                        controllerService.PulseOffsetMediumAction(null);
                                    } else if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.BRIGHT)) {
                                        controllerService.TextFieldPulseOffsetBright.setText(arg);
                                        controllerService.PulseOffsetBrightAction(null);
                                    }
                                }
                            }
                            break;
                        // Trigger offset is service-only and reads the service menu field as
                        // shown.
                        case ":trigger:offset?":
                            if (!getApplication().appMode.isMode(AccessMode.SERVICE)) {
                                sendMessage("ERROR! Command only available in service mode.");
                            } else {
                                sendMessage(controllerService.TextFieldTriggerOffset.getText());
                            }
                            break;
                        // Setter fills the service field and runs TriggerOffsetAction; the reply,
                        // if any, comes from that action.
                        case ":trigger:offset":
                            if (!getApplication().appMode.isMode(AccessMode.SERVICE)) {
                                sendMessage("ERROR! Command only available in service mode.");
                            } else {
                                controllerService.TextFieldTriggerOffset.setText(arg);
                                controllerService.TriggerOffsetAction(null);
                            }
                            break;
                        // The reply is asynchronous: the callback runs when the USB thread
                        // receives the answer, so the client gets the value after onMessage has
                        // returned.
                        case ":current_fl?":
                            highLevelQueue.getUSBThread().sendOutReport(new GetParamOutReport(GetSetParameter.CURRENT_FL, 0).setOnSuccess(new CallbackOutReport() {
                                @Override
                                public Integer call(OutReport out, InReport in) throws Exception {
                                    // Only a GetParamInReport produces a reply; any other report
                                    // type yields no answer to the client.
                                    if (in instanceof GetParamInReport) {
                                        sendMessage("" + ((GetParamInReport) in).getValueInt());
                                    }
                                    return null;
                                }
                            }));
                            break;
                        // Same read-and-reply pattern as ":current_fl?", for the CURRENT_TR
                        // parameter.
                        case ":current_tr?":
                            highLevelQueue.getUSBThread().sendOutReport(new GetParamOutReport(GetSetParameter.CURRENT_TR, 0).setOnSuccess(new CallbackOutReport() {
                                @Override
                                public Integer call(OutReport out, InReport in) throws Exception {
                                    if (in instanceof GetParamInReport) {
                                        sendMessage("" + ((GetParamInReport) in).getValueInt());
                                    }
                                    return null;
                                }
                            }));
                            break;
                        // Same read-and-reply pattern, for FEEDBACK_FL, answered as an integer.
                        case ":feedback_fl?":
                            highLevelQueue.getUSBThread().sendOutReport(new GetParamOutReport(GetSetParameter.FEEDBACK_FL, 0).setOnSuccess(new CallbackOutReport() {
                                @Override
                                public Integer call(OutReport out, InReport in) throws Exception {
                                    if (in instanceof GetParamInReport) {
                                        sendMessage("" + ((GetParamInReport) in).getValueInt());
                                    }
                                    return null;
                                }
                            }));
                            break;
                        // Unlike most calibration queries this reads the active color calibration
                        // model, keyed by the current LED mode, not a text field.
                        case ":calib:max_digit?":
                            if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.AUTOMATIC)) {
                                sendMessage("ERROR! Command not available in automatic mode.");
                            } else
                            if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.MANUALLY)) {
                                if (!getApplication().appMode.isMode(AccessMode.SERVICE)) {
                                    sendMessage("ERROR! Command only available in service mode.");
                                } else {
                                    sendMessage("" + appData.getActiveColorCalibration().getMaxDigitProperty(appData.getActiveChannelSettings().ledMode.get()).get());
                                }
                            }
                            break;
                        // Setter goes through the service menu field of the current LED mode and
                        // its action, like the other per-mode calibration values.
                        case ":calib:max_digit":
                            if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.AUTOMATIC)) {
                                sendMessage("ERROR! Command not available in automatic mode.");
                            } else
                            if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.MANUALLY)) {
                                if (!getApplication().appMode.isMode(AccessMode.SERVICE)) {
                                    sendMessage("ERROR! Command only available in service mode.");
                                } else {
                                    if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.DARK)) {
                                        controllerService.TextFieldMaxDigitDark.setText(arg);
                                        controllerService.MaxDigitDarkAction(null);
                                    } else if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.MEDIUM)) {
                                        controllerService.TextFieldMaxDigitMedium.setText(arg);
                                        controllerService.MaxDigitMediumAction(null);
                                    } else if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.BRIGHT)) {
                                        controllerService.TextFieldMaxDigitBright.setText(arg);
                                        controllerService.MaxDigitBrightAction(null);
                                    }
                                }
                            }
                            break;
                        // Only the query form of min_digit is handled; a set form reaches the
                        // default unknown-command reply.
                        case ":calib:min_digit?":
                            if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.AUTOMATIC)) {
                                sendMessage("ERROR! Command not available in automatic mode.");
                            } else
                            if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.MANUALLY)) {
                                if (!getApplication().appMode.isMode(AccessMode.SERVICE)) {
                                    sendMessage("ERROR! Command only available in service mode.");
                                } else {
                                    sendMessage("" + appData.getActiveColorCalibration().getMinDigitProperty(appData.getActiveChannelSettings().ledMode.get()).get());
                                }
                            }
                            break;
                        // Max voltage is answered from the service menu field of the current LED
                        // mode.
                        case ":calib:max_voltage?":
                            if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.AUTOMATIC)) {
                                sendMessage("ERROR! Command not available in automatic mode.");
                            } else
                            if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.MANUALLY)) {
                                if (!getApplication().appMode.isMode(AccessMode.SERVICE)) {
                                    sendMessage("ERROR! Command only available in service mode.");
                                } else {
                                    if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.DARK)) {
                                        sendMessage(controllerService.TextFieldMaxVoltageDark.getText());
                                    } else if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.MEDIUM)) {
                                        sendMessage(controllerService.TextFieldMaxVoltageMedium.getText());
                                    } else if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.BRIGHT)) {
                                        sendMessage(controllerService.TextFieldMaxVoltageBright.getText());
                                    }
                                }
                            }
                            break;
                        // Writes the argument into the matching voltage field and runs its action;
                        // modes other than dark, medium and bright do nothing.
                        case ":calib:max_voltage":
                            if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.AUTOMATIC)) {
                                sendMessage("ERROR! Command not available in automatic mode.");
                            } else
                            if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.MANUALLY)) {
                                if (!getApplication().appMode.isMode(AccessMode.SERVICE)) {
                                    sendMessage("ERROR! Command only available in service mode.");
                                } else {
                                    if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.DARK)) {
                                        controllerService.TextFieldMaxVoltageDark.setText(arg);
                                        controllerService.MaxVoltageDarkAction(null);
                                    } else if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.MEDIUM)) {
                                        controllerService.TextFieldMaxVoltageMedium.setText(arg);
                                        controllerService.MaxVoltageMediumAction(null);
                                    } else if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.BRIGHT)) {
                                        controllerService.TextFieldMaxVoltageBright.setText(arg);
                                        controllerService.MaxVoltageBrightAction(null);
                                    }
                                }
                            }
                            break;
                        // Three aliases name one value, the photodiode potentiometer of the
                        // current LED mode.
                        case ":calib:photodiode?":
                        case ":calib:pd?":
                        case ":photodiode:poti?":
                            if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.AUTOMATIC)) {
                                sendMessage("ERROR! Command not available in automatic mode.");
                            } else
                            if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.MANUALLY)) {
                                if (!getApplication().appMode.isMode(AccessMode.SERVICE)) {
                                    sendMessage("ERROR! Command only available in service mode.");
                                } else {
                                    if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.DARK)) {
                                        sendMessage(controllerService.TextFieldPhotodiodePotiDark.getText());
                                    } else if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.MEDIUM)) {
                                        sendMessage(controllerService.TextFieldPhotodiodePotiMedium.getText());
                                    } else if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.BRIGHT)) {
                                        sendMessage(controllerService.TextFieldPhotodiodePotiBright.getText());
                                    }
                                }
                            }
                            break;
                        // Setter aliases share one body that fills the per-mode photodiode field
                        // and fires its action.
                        case ":calib:photodiode":
                        case ":calib:pd":
                        case ":photodiode:poti":
                            if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.AUTOMATIC)) {
                                sendMessage("ERROR! Command not available in automatic mode.");
                            } else
                            if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.MANUALLY)) {
                                if (!getApplication().appMode.isMode(AccessMode.SERVICE)) {
                                    sendMessage("ERROR! Command only available in service mode.");
                                } else {
                                    if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.DARK)) {
                                        controllerService.TextFieldPhotodiodePotiDark.setText(arg);
                                        controllerService.PhotodiodePotiDarkAction(null);
                                    } else if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.MEDIUM)) {
                                        controllerService.TextFieldPhotodiodePotiMedium.setText(arg);
                                        controllerService.PhotodiodePotiMediumAction(null);
                                    } else if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.BRIGHT)) {
                                        controllerService.TextFieldPhotodiodePotiBright.setText(arg);
                                        controllerService.PhotodiodePotiBrightAction(null);
                                    }
                                }
                            }
                            break;
                        // Two aliases for the feedback potentiometer of the current LED mode, read
                        // from the service menu.
                        case ":calib:feedback?":
                        case ":feedback:poti?":
                            if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.AUTOMATIC)) {
                                sendMessage("ERROR! Command not available in automatic mode.");
                            } else
                            if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.MANUALLY)) {
                                if (!getApplication().appMode.isMode(AccessMode.SERVICE)) {
                                    sendMessage("ERROR! Command only available in service mode.");
                                } else {
                                    if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.DARK)) {
                                        sendMessage(controllerService.TextFieldFeedbackPotiDark.getText());
                                    } else if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.MEDIUM)) {
                                        sendMessage(controllerService.TextFieldFeedbackPotiMedium.getText());
                                    } else if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.BRIGHT)) {
                                        sendMessage(controllerService.TextFieldFeedbackPotiBright.getText());
                                    }
                                }
                            }
                            break;
                        // Setter aliases write the per-mode feedback field and run its action
                        // under the same mode checks.
                        case ":calib:feedback":
                        case ":feedback:poti":
                            if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.AUTOMATIC)) {
                                sendMessage("ERROR! Command not available in automatic mode.");
                            } else
                            if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.MANUALLY)) {
                                if (!getApplication().appMode.isMode(AccessMode.SERVICE)) {
                                    sendMessage("ERROR! Command only available in service mode.");
                                } else {
                                    if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.DARK)) {
                                        controllerService.TextFieldFeedbackPotiDark.setText(arg);
                                        controllerService.FeedbackPotiDarkAction(null);
                                    } else if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.MEDIUM)) {
                                        controllerService.TextFieldFeedbackPotiMedium.setText(arg);
                                        controllerService.FeedbackPotiMediumAction(null);
                                    } else if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.BRIGHT)) {
                                        controllerService.TextFieldFeedbackPotiBright.setText(arg);
                                        controllerService.FeedbackPotiBrightAction(null);
                                    }
                                }
                            }
                            break;
                        // Reads the stored table length from the active channel's calibration
                        // table; no service mode is needed to query.
                        case ":calib:table:length?":
                            sendMessage("" + appData.getActiveChannelSettings().calibTable.get().length);
                            break;
                        // Table length and the following table writes go through the high-level
                        // queue as REPORT messages, not straight to the USB thread.
                        case ":calib:table:length":
                            if (!getApplication().appMode.isMode(AccessMode.SERVICE)) {
                                sendMessage("ERROR! Command only available in service mode.");
                            } else {
                                try {
                                    // On firmware at or above FW_V1_5 the clear message is queued
                                    // before the length. Integer.parseInt runs after that, so a
                                    // non-numeric argument on such firmware still queues the clear
                                    // before the error reply.
                                    if(highLevelQueue.getAppData().device.firmware.get().leastwise(Application.FW_V1_5)) {
                                        // clear user pulse offset delta value
                                        highLevelQueue.addMessage(new Message(Message.MessageType.REPORT, new SetParamOutReport(GetSetParameter.USER_PULSE_OFFSET_DELTA, 0x01000000, 0)));
                                    }
                                    highLevelQueue.addMessage(new Message(Message.MessageType.REPORT, new SetParamOutReport(GetSetParameter.CALIB_TABLE_LENGTH, 0, Integer.parseInt(arg))));
                                } catch (NumberFormatException e) {
                                    sendMessage("ERROR! Invalid parameter.");
                                    System.err.println("FXSocket NF Exception");
                                    e.printStackTrace();
                                } catch (InterruptedException e) {
                                    System.err.println("FXSocket Interrupted Exception");
                                    e.printStackTrace();
                                }
                            }
                            break;
                        // The row number comes from the command suffix, e.g.
                        // ":calib:table:feedback4?" reads row 4; rows at or past the list size get
                        // "Unknown parameter".
                        case ":calib:table:intensity(0)?":
                        case ":calib:table:duration_factor(0)?":
                        case ":calib:table:pulse_offset(0)?":
                        case ":calib:table:photodiode(0)?":
                        case ":calib:table:feedback(0)?":
                            if (arrIndex[0] < appData.getActiveChannelSettings().calibTable.get().lines.size()) {
                                // The inner switch picks the field of the one row already
                                // bounds-checked above, so each branch can index lines directly.
                                switch(cmd) {
                                    case ":calib:table:intensity(0)?":
                                        sendMessage("" + appData.getActiveChannelSettings().calibTable.get().lines.get(arrIndex[0]).intensity);
                                        break;
                                    case ":calib:table:duration_factor(0)?":
                                        sendMessage("" + appData.getActiveChannelSettings().calibTable.get().lines.get(arrIndex[0]).durationFactor);
                                        break;
                                    case ":calib:table:pulse_offset(0)?":
                                        sendMessage("" + appData.getActiveChannelSettings().calibTable.get().lines.get(arrIndex[0]).pulseOffset);
                                        break;
                                    case ":calib:table:photodiode(0)?":
                                        sendMessage("" + appData.getActiveChannelSettings().calibTable.get().lines.get(arrIndex[0]).photodiodePoti);
                                        break;
                                    case ":calib:table:feedback(0)?":
                                        sendMessage("" + appData.getActiveChannelSettings().calibTable.get().lines.get(arrIndex[0]).feedbackPoti);
                                        break;
                                }
                            } else {
                                sendMessage("ERROR! Unknown parameter.");
                            }
                            break;
                        // Row setters are service-only and queue one Set report whose index word
                        // carries the row number in the upper 16 bits.
                        case ":calib:table:intensity(0)":
                        case ":calib:table:duration_factor(0)":
                        case ":calib:table:pulse_offset(0)":
                        case ":calib:table:photodiode(0)":
                        case ":calib:table:feedback(0)":
                            if (!getApplication().appMode.isMode(AccessMode.SERVICE)) {
                                sendMessage("ERROR! Command only available in service mode.");
                            } else {
                                try {
                                    switch(cmd) {
                                        case ":calib:table:intensity(0)":
                                            // Example: ":calib:table:intensity3 250" sends
                                            // CALIB_TABLE_INTENSITY with index 3 << 16 = 196608
                                            // and value 250.
                                            highLevelQueue.addMessage(new Message(Message.MessageType.REPORT, new SetParamOutReport(GetSetParameter.CALIB_TABLE_INTENSITY, arrIndex[0] << 16, Integer.parseInt(arg))));
                                            break;
                                        case ":calib:table:duration_factor(0)":
                                            // Duration factor writes are refused from FW_V2_2 on;
                                            // older firmware receives the value parsed as a float,
                                            // not an int.
                                            if(appData.device.firmware.get().leastwise(Application.FW_V2_2)) {
                                                sendMessage("ERROR! Not longer supported in FW");
                                            } else {
                                                highLevelQueue.addMessage(new Message(Message.MessageType.REPORT, new SetParamOutReport(GetSetParameter.CALIB_TABLE_DURATION_FACTOR, arrIndex[0] << 16, Float.parseFloat(arg))));
                                            }
                                            break;
                                        case ":calib:table:pulse_offset(0)":
                                            highLevelQueue.addMessage(new Message(Message.MessageType.REPORT, new SetParamOutReport(GetSetParameter.CALIB_TABLE_PULSE_OFFSET, arrIndex[0] << 16, Integer.parseInt(arg))));
                                            break;
                                        case ":calib:table:photodiode(0)":
                                            highLevelQueue.addMessage(new Message(Message.MessageType.REPORT, new SetParamOutReport(GetSetParameter.CALIB_TABLE_PHOTODIODE_POTI, arrIndex[0] << 16, Integer.parseInt(arg))));
                                            break;
                                        case ":calib:table:feedback(0)":
                                            highLevelQueue.addMessage(new Message(Message.MessageType.REPORT, new SetParamOutReport(GetSetParameter.CALIB_TABLE_FEEDBACK_POTI, arrIndex[0] << 16, Integer.parseInt(arg))));
                                            break;
                                    }
                                } catch (NumberFormatException e) {
                                    sendMessage("ERROR! Invalid parameter.");
                                    System.err.println("FXSocket NF Exception");
                                    e.printStackTrace();
                                } catch (InterruptedException e) {
                                    System.err.println("FXSocket Interrupted Exception");
                                    e.printStackTrace();
                                }
                            }
                            break;
                        // Stored table checksum is sent as a decimal string.
                        case ":calib:table:crc?":
                            sendMessage("" + appData.getActiveChannelSettings().calibTable.get().crc);
                            break;
                        // Service-only; the checksum must be a decimal int and is queued after any
                        // earlier table writes.
                        case ":calib:table:crc":
                            if (!getApplication().appMode.isMode(AccessMode.SERVICE)) {
                                sendMessage("ERROR! Command only available in service mode.");
                            } else {
                                try {
                                    highLevelQueue.addMessage(new Message(Message.MessageType.REPORT, new SetParamOutReport(GetSetParameter.CALIB_TABLE_CRC, 0, Integer.parseInt(arg))));
                                } catch (NumberFormatException e) {
                                    sendMessage("ERROR! Invalid parameter.");
                                    System.err.println("FXSocket NF Exception");
                                    e.printStackTrace();
                                } catch (InterruptedException e) {
                                    System.err.println("FXSocket Interrupted Exception");
                                    e.printStackTrace();
                                }
                            }
                            break;
                        // Without an argument, or with one that does not parse, delta_ns stays 0
                        // and the default adjustment runs.
                        case ":pulse:offset:adjust":
                            if (!appData.device.hasCapability(Capability.OFFSET_CORRECTION)) {
                                sendMessage("ERROR! Feature not available.");
                            } else {
                                long delta_ns = 0;
                                try {
                                    if (arg.length() > 0) {
                                        delta_ns = Long.parseLong(arg);
                                    }
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                // An explicit delta is only used in service mode and above 1000:
                                // "2000" adjusts by that amount, "500" or any delta outside
                                // service mode runs the default adjustment.
                                if(getApplication().appMode.isMode(AccessMode.SERVICE) && (delta_ns > 1000)) {
                                    highLevelQueue.adjustPulseOffset(delta_ns);
                                } else {
                                    highLevelQueue.adjustPulseOffset();
                                }
                            }
                            break;
                        // Starts the analysis with no callback; the outcome is read later with
                        // ":pulse:offset:analysis:result?".
                        case ":pulse:offset:analysis":
                            if (!appData.device.hasCapability(Capability.OFFSET_CORRECTION)) {
                                sendMessage("ERROR! Feature not available.");
                            } else {
                                highLevelQueue.validateAllPulseOffsets(null);
                            }
                            break;
                        // Returns the scan result stored in the device model, whatever the last
                        // analysis left there.
                        case ":pulse:offset:analysis:result?":
                            if (!appData.device.hasCapability(Capability.OFFSET_CORRECTION)) {
                                sendMessage("ERROR! Feature not available.");
                            } else {
                                sendMessage("" + appData.device.scanResult.get());
                            }
                            break;
                        // Runs the adjustment over all offsets; like the analysis it reports
                        // nothing to the client here.
                        case ":pulse:offset:adjust:all":
                            if (!appData.device.hasCapability(Capability.OFFSET_CORRECTION)) {
                                sendMessage("ERROR! Feature not available.");
                            } else {
                                highLevelQueue.adjustAllPulseOffsets();
                            }
                            break;
                        // Answers the calibration-valid flag as "true" or "false".
                        case ":calib:valid?":
                            sendMessage("" + appData.device.calibrationValid.get());
                            break;
                        // Formatted with the JVM's default-locale date format, so the text depends
                        // on the host's locale.
                        case ":calib:valid:until?":
                            sendMessage(DateFormat.getDateInstance().format(appData.device.calibrationValidUntil.get()));
                            break;
                        // Suffix 0, 1 or 2 picks a0, a1 or a2 of the auto parameters for the
                        // current LED mode, e.g. ":calib:a1?" returns a1; any other suffix gets an
                        // error, and ":calib:a?" without a digit is an unknown command.
                        case ":calib:a(0)?":
                            CalibrationLedAutoParam auto = appData.getActiveColorCalibration().getAutoParam(appData.getActiveChannelSettings().ledMode.get());
                            FloatProperty property = null;
                            switch(arrIndex[0]) {
                                case 0: property = auto.a0; break;
                                case 1: property = auto.a1; break;
                                case 2: property = auto.a2; break;
                            }
                            if(property != null) {
                                sendMessage(Format.formatFloat(property.get()));
                            } else {
                                sendMessage("ERROR! Command suffix not available.");
                            }
                            break;
                        // Setter needs manual control, service mode and FW_V2_1 or newer; the
                        // suffix selects the parameter key as in the query.
                        case ":calib:a(0)":
                            if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.AUTOMATIC)) {
                                sendMessage("ERROR! Command not available in automatic mode.");
                            } else
                            if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.MANUALLY)) {
                                if (!getApplication().appMode.isMode(AccessMode.SERVICE)) {
                                    sendMessage("ERROR! Command only available in service mode.");
                                } else {
                                    if(appData.device.firmware.get().leastwise(Application.FW_V2_1)) {
                                        GetSetParameter key = null;
                                        switch (arrIndex[0]) {
                                            case 0: key = GetSetParameter.AUTO_PARAM_A0; break;
                                            case 1: key = GetSetParameter.AUTO_PARAM_A1; break;
                                            case 2: key = GetSetParameter.AUTO_PARAM_A2; break;
                                        }
                                        if (key != null) {
                                            // The active color calibration value read before
                                            // dispatch is used as the index word, and the Get
                                            // report reads the value back into the model.
                                            highLevelQueue.getUSBThread().sendOutReport(new SetParamOutReport(key, lastSerial, Format.parseFloat(arg)));
                                            highLevelQueue.getUSBThread().sendOutReport(new GetParamOutReport(key, lastSerial));
                                        } else {
                                            sendMessage("ERROR! Command suffix not available.");
                                        }
                                    } else {
                                        sendMessage("ERROR! Command in firmware not available.");
                                    }
                                }
                            }
                            break;
                        // Uses the default-locale date-time format, which is also the format the
                        // setter parses.
                        case ":calib:date?":
                            sendMessage(DateFormat.getDateTimeInstance().format(appData.device.calibrationDateTime.get()));
                            break;
                        // Service-only and needs FW_V2_1 or newer; the text is parsed with the
                        // same default-locale format the query produces, so a reply from
                        // ":calib:date?" can be sent back.
                        case ":calib:date":
                            if (!getApplication().appMode.isMode(AccessMode.SERVICE)) {
                                sendMessage("ERROR! Command only available in service mode.");
                            } else {
                                if(appData.device.firmware.get().leastwise(Application.FW_V2_1)) {
                                    try {
                                        Date parsed = DateFormat.getDateTimeInstance().parse(arg);
                                        if (parsed != null) {
                                            // Date and time go to the device as two parameters,
                                            // both converted by Format, and are then read back in
                                            // the same order.
                                            highLevelQueue.getUSBThread().sendOutReport(new SetParamOutReport(GetSetParameter.CALIBRATION_DATE, 0, Format.convertDate(parsed)));
                                            highLevelQueue.getUSBThread().sendOutReport(new SetParamOutReport(GetSetParameter.CALIBRATION_TIME, 0, Format.convertTime(parsed)));
                                            highLevelQueue.getUSBThread().sendOutReport(new GetParamOutReport(GetSetParameter.CALIBRATION_DATE, 0));
                                            highLevelQueue.getUSBThread().sendOutReport(new GetParamOutReport(GetSetParameter.CALIBRATION_TIME, 0));
                                        }
                                    } catch (ParseException e) {
                                        sendMessage("ERROR! Invalid parameter.");
                                        e.printStackTrace();
                                    }
                                } else {
                                    sendMessage("ERROR! Command not supported by firmware.");
                                }
                            }
                            break;
                        // Uses rawArg so the file name keeps its case; the file must exist and be
                        // readable before restoring starts.
                        case ":calib:import":
                            if (!getApplication().appMode.isMode(AccessMode.SERVICE)) {
                                sendMessage("ERROR! Command only available in service mode.");
                            } else {
                                File file = new File(rawArg);
                                if(file.exists() && file.canRead()) {
                                    highLevelQueue.restoreCalibration(file, null);
                                } else {
                                    sendMessage("ERROR! Calib file " + rawArg + " not found!");
                                }
                            }
                            break;
                        // Export proceeds when the file is writable, or when it does not exist yet
                        // and its parent directory is writable; getAbsoluteFile gives a bare file
                        // name a parent directory.
                        case ":calib:export":
                            if (!getApplication().appMode.isMode(AccessMode.SERVICE)) {
                                sendMessage("ERROR! Command only available in service mode.");
                            } else {
                                File file = new File(rawArg);
                                if(file.canWrite() || (!file.exists() && file.getAbsoluteFile().getParentFile().canWrite())) {
                                    highLevelQueue.backupCalibration(file, null);
                                } else {
                                    sendMessage("ERROR! Can not write calib file " + rawArg + " !");
                                }
                            }
                            break;
                        // Needs the TRIGGER_EXTERN capability, the allowed EXTERNAL_TRIGGER_INPUT
                        // feature, FW_V2_0 and HW_V3_0; the reply is the source enum name in lower
                        // case.
                        case ":trigger:source?":
                            if (appData.device.hasCapability(Capability.TRIGGER_EXTERN) && appData.device.isAllowedFeature(Feature.EXTERNAL_TRIGGER_INPUT)) {
                                if(appData.device.firmware.get().leastwise(Application.FW_V2_0) && appData.device.hardware.get().leastwise(Application.HW_V3_0)) {
                                    sendMessage(appData.device.triggerSource.get().name().toLowerCase());
                                } else {
                                    sendMessage("ERROR! Trigger source function not supported!");
                                }
                            } else {
                                sendMessage("ERROR! Feature not available.");
                            }
                            break;
                        // "internal" is sent as 0 and "external" as 1, each followed by a
                        // read-back; other words get an error naming the argument.
                        case ":trigger:source":
                            if (appData.device.hasCapability(Capability.TRIGGER_EXTERN) && appData.device.isAllowedFeature(Feature.EXTERNAL_TRIGGER_INPUT)) {
                                if(appData.device.firmware.get().leastwise(Application.FW_V2_0) && appData.device.hardware.get().leastwise(Application.HW_V3_0)) {
                                    switch (arg.toLowerCase()) {
                                        case "internal":
                                            highLevelQueue.getUSBThread().sendOutReport(new SetParamOutReport(GetSetParameter.TRIGGER_SOURCE, 0, 0));
                                            highLevelQueue.getUSBThread().sendOutReport(new GetParamOutReport(GetSetParameter.TRIGGER_SOURCE, 0));
                                            break;
                                        case "external":
                                            highLevelQueue.getUSBThread().sendOutReport(new SetParamOutReport(GetSetParameter.TRIGGER_SOURCE, 0, 1));
                                            highLevelQueue.getUSBThread().sendOutReport(new GetParamOutReport(GetSetParameter.TRIGGER_SOURCE, 0));
                                            break;
                                        default:
                                            sendMessage("ERROR! Trigger source " + arg + " not supported!");
                                    }
                                } else {
                                    sendMessage("ERROR! Trigger source function not supported!");
                                }
                            } else {
                                sendMessage("ERROR! Feature not available.");
                            }
                            break;
                        // Channels are 1-based on the wire, so internal channel 0 is reported as
                        // "1".
                        case ":channel:active?":
                            if (!appData.device.isMultiChannelDevice()) {
                                sendMessage("ERROR! Command only available with multi channel device.");
                            } else
                            if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.AUTOMATIC)) {
                                sendMessage("ERROR! Command not available in automatic mode.");
                            } else
                            if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.MANUALLY)) {
                                sendMessage("" + (appData.device.activeChannel.get() + 1));
                            }
                            break;
                        // The argument is converted to the internal 0-based index:
                        // ":channel:active 2" switches to index 1.
                        case ":channel:active":
                            if (!appData.device.isMultiChannelDevice()) {
                                sendMessage("ERROR! Command only available with multi channel device.");
                            } else
                            if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.AUTOMATIC)) {
                                sendMessage("ERROR! Command not available in automatic mode.");
                            } else
                            if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.MANUALLY)) {
                                int index = Format.parseInt(arg) - 1;
                                if (!getApplication().appMode.isMode(AccessMode.SERVICE)) {
                                    // In normal mode the channel must be available; in service
                                    // mode the switch is requested without that check.
                                    if (appData.isAvailableChannel(index)) {
                                        // ManualAction is posted with Platform.runLater, so it
                                        // runs on the JavaFX application thread once the switch
                                        // callback fires, whichever thread that is.
                                        highLevelQueue.switchChannel(index, new Callback<Boolean, Boolean>() {
                                            @Override
                                            public Boolean call(Boolean param) {
                                                Platform.runLater(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        controllerHome.ManualAction(null);
                                                    }
                                                });
                                                return null;
                                            }
                                        });
                                    } else {
                                        sendMessage("ERROR! Channel not available.");
                                    }
                                } else {
                                    highLevelQueue.switchChannel(index, new Callback<Boolean, Boolean>() {
                                        @Override
                                        public Boolean call(Boolean param) {
                                            Platform.runLater(new Runnable() {
                                                @Override
                                                public void run() {
                                                    controllerService.ManualAction(null);
                                                }
                                            });
                                            return null;
                                        }
                                    });
                                }
                            }
                            break;
                        // Answers a bit mask with bit n for channel index n; in exclusive mode
                        // only that channel's bit is set, e.g. exclusive channel 2 gives "4".
                        case ":channel:enable?":
                            if (!appData.device.isMultiChannelDevice()) {
                                sendMessage("ERROR! Command only available with multi channel device.");
                            } else {
                                if (appData.device.exclusiveChannelMode.get()) {
                                    sendMessage("" + (1 << appData.device.exclusiveChannel.get()));
                                } else {
                                    sendMessage("" + appData.device.enabledChannels.get());
                                }
                            }
                            break;
                        // The argument is a bit mask as returned by the query: "5" enables indices
                        // 0 and 2, which clients see as channels 1 and 3.
                        case ":channel:enable":
                            if (!appData.device.isMultiChannelDevice()) {
                                sendMessage("ERROR! Command only available with multi channel device.");
                            } else {
                                int value_chn = Format.parseInt(arg);
                                // Exclusive mode is switched off in the model before the mask is
                                // stored, sent and read back, so a later query returns the mask
                                // rather than a single bit.
                                appData.device.exclusiveChannelMode.set(false);
                                appData.device.enabledChannels.setBitSet(value_chn);
                                highLevelQueue.getUSBThread().sendOutReport(new SetParamOutReport(GetSetParameter.ENABLED_CHANNELS, 0, value_chn));
                                highLevelQueue.getUSBThread().sendOutReport(new GetParamOutReport(GetSetParameter.ENABLED_CHANNELS, 0));
                                appData.device.updateLastMillisec();
                            }
                            break;
                        // Manual-only query reading the same home intensity fields as the manual
                        // branch of ":pulse:intensity?".
                        case ":led:intensity?":
                            if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.AUTOMATIC)) {
                                sendMessage("ERROR! Command not available in automatic mode.");
                            } else
                            if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.MANUALLY)) {
                                if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.DARK)) {
                                    sendMessage(controllerHome.TextFieldIntensityALCDark.getText());
                                } else if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.MEDIUM)) {
                                    sendMessage(controllerHome.TextFieldIntensityALCMedium.getText());
                                } else if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.BRIGHT)) {
                                    sendMessage(controllerHome.TextFieldIntensityALCBright.getText());
                                }
                            }
                            break;
                        // Manual-only setter taking an integer; unlike ":pulse:intensity" there is
                        // no "off" word, and the value goes to the current LED mode and then to
                        // the connector.
                        case ":led:intensity":
                            if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.AUTOMATIC)) {
                                sendMessage("ERROR! Command not available in automatic mode.");
                            } else
                            if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.MANUALLY)) {
                                int value = Format.parseInt(arg);
                                if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.DARK)) {
                                    appData.getActiveChannelSettings().getPulseIntensityProperty(LEDMode.DARK).set(value);
                                } else if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.MEDIUM)) {
                                    appData.getActiveChannelSettings().getPulseIntensityProperty(LEDMode.MEDIUM).set(value);
                                } else if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.BRIGHT)) {
                                    appData.getActiveChannelSettings().getPulseIntensityProperty(LEDMode.BRIGHT).set(value);
                                }
                                connector.setManualIntensity(appData.device.activeChannel.get(), value);
                                connector.requestManualIntensity(appData.device.activeChannel.get());
                                appData.getActiveChannelSettings().updateLastMillisec();
                            }
                            break;
                        // Needs service mode, FW_V2_5 or newer and manual control; it tests the
                        // active channel, passing true as the second argument only when the
                        // argument is "apply".
                        case ":test:channel":
                            if (!getApplication().appMode.isMode(AccessMode.SERVICE)) {
                                sendMessage("ERROR! Command only available in service mode.");
                            } else {
                                if(!appData.device.firmware.get().leastwise(Application.FW_V2_5)) {
                                    sendMessage("ERROR! Command not supported by firmware.");
                                } else
                                if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.AUTOMATIC)) {
                                    sendMessage("ERROR! Command not available in automatic mode.");
                                } else
                                if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.MANUALLY)) {
                                    highLevelQueue.runChannelSelfTests(appData.device.activeChannel.get(), arg.equalsIgnoreCase("apply"), true, null);
                                }
                            }
                            break;
                        // Needs only FW_V2_5 or newer, in any access or control mode.
                        case ":test:all":
                            if(!appData.device.firmware.get().leastwise(Application.FW_V2_5)) {
                                sendMessage("ERROR! Command not supported by firmware.");
                            } else {
                                highLevelQueue.runSelfTests(false, true, null);
                            }
                            break;
                        // The four test values are read from the active LED parameters of the
                        // active channel and sent as stored.
                        case ":test:value:cfl_pulse_offset?":
                            sendMessage("" + appData.getActiveChannelSettings().getActiveLedParams().valueCflPulseOffset.get());
                            break;
                        case ":test:value:cfl_high_offset?":
                            sendMessage("" + appData.getActiveChannelSettings().getActiveLedParams().valueCflHighOffset.get());
                            break;
                        case ":test:value:feedback_max_offset?":
                            sendMessage("" + appData.getActiveChannelSettings().getActiveLedParams().valueFeedbackMaxOffset.get());
                            break;
                        case ":test:value:feedback_pulse?":
                            sendMessage("" + appData.getActiveChannelSettings().getActiveLedParams().valueFeedbackPulse.get());
                            break;
                        // Service-only and needs the TRIGGER_ANALOG capability; the reply is the
                        // output enum name in lower case.
                        case ":trigger:output?":
                            if (!getApplication().appMode.isMode(AccessMode.SERVICE)) {
                                sendMessage("ERROR! Command only available in service mode.");
                            } else
                            if (!appData.device.hasCapability(Capability.TRIGGER_ANALOG)) {
                                sendMessage("ERROR! Feature not available.");
                            } else {
                                sendMessage(appData.device.triggerOutput.get().name().toLowerCase());
                            }
                            break;
                        case ":trigger:output":
                            if (!getApplication().appMode.isMode(AccessMode.SERVICE)) {
                                sendMessage("ERROR! Command only available in service mode.");
                            } else
                            if (!appData.device.hasCapability(Capability.TRIGGER_ANALOG)) {
                                sendMessage("ERROR! Feature not available.");
                            } else {
                                // The argument is matched against the enum names ignoring case;
                                // the first match updates the model and sends 1 for Analog and 0
                                // for any other output, then reads it back.
                                boolean found = false;
                                for (DeviceData.TriggerOutput output : DeviceData.TriggerOutput.values()) {
                                    if (output.name().equalsIgnoreCase(arg)) {
                                        found = true;
                                        appData.device.triggerOutput.set(output);
                                        highLevelQueue.getUSBThread().sendOutReport(new SetParamOutReport(GetSetParameter.TRIGGER_OUTPUT, 0, output.equals(DeviceData.TriggerOutput.Analog) ? 1 : 0));
                                        highLevelQueue.getUSBThread().sendOutReport(new GetParamOutReport(GetSetParameter.TRIGGER_OUTPUT, 0));
                                        break;
                                    }
                                }
                                if (!found) {
                                    sendMessage("ERROR! Trigger output " + arg + " not supported!");
                                }
                            }
                            break;
                        // Any command not listed, including a suffixed form with no matching
                        // placeholder case, gets this reply.
                        default:
                            sendMessage("ERROR! Unknown command.");
                            break;
                    }
                }
            }
        }
    }
}
