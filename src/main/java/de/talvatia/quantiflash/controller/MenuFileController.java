/*
 * Runs the File menu of a JavaFX front end for a USB HID device: it saves and loads pulse and
 * channel profiles as XML, imports pulse shapes from text files, applies feature licenses, queues
 * firmware updates, and enters or leaves service mode. Each file action opens a FileChooser in a
 * directory kept in the high-level queue's properties and stores a new directory back when it
 * changes. The action then updates the AppData model, sends HID out-reports through the USB
 * thread, or hands the work to the QuantiFlashThread. Two update handlers registered in init react
 * to the "connect" and "appmode" events to show the pulse box and to swap the service controls.
 * Service entry has two steps: enterServiceLevel(File) keeps the found option and cipher-key
 * authentication in fields, and ServicePwdAction later uses them to derive the key.
 */
package de.talvatia.quantiflash.controller;

import de.talvatia.application.Log;
import de.talvatia.application.Message;
import de.talvatia.bootloader.FileHandler;
import de.talvatia.common.CRC;
import de.talvatia.gui.fx.MenuController;
import de.talvatia.hid.USBThread;
import de.talvatia.model.StateEnum;
import de.talvatia.quantiflash.AccessMode;
import de.talvatia.quantiflash.Connector;
import de.talvatia.quantiflash.Const;
import de.talvatia.quantiflash.QuantiFlashThread;
import de.talvatia.quantiflash.hid.Command;
import de.talvatia.quantiflash.hid.GetParamOutReport;
import de.talvatia.quantiflash.hid.GetSetParameter;
import de.talvatia.quantiflash.hid.SetParamOutReport;
import de.talvatia.quantiflash.hid.WriteShapeDataOutReport;
import de.talvatia.quantiflash.hid.WriteShapeMetaOutReport;
import de.talvatia.quantiflash.model.AppData;
import de.talvatia.quantiflash.model.Capability;
import de.talvatia.quantiflash.model.ChannelSettings;
import de.talvatia.quantiflash.model.Feature;
import de.talvatia.quantiflash.model.LEDControl;
import de.talvatia.quantiflash.model.LEDMode;
import de.talvatia.quantiflash.model.PulseSettings;
import de.talvatia.quantiflash.model.PulseShape;
import de.talvatia.security.Auth;
import de.talvatia.security.AuthAlgorithm;
import de.talvatia.security.KeyConfiguration;
import de.talvatia.security.PBKeyGeneration;
import de.talvatia.security.license.AuthCipherKey;
import de.talvatia.security.license.AuthFeature;
import de.talvatia.security.license.Authentication;
import de.talvatia.security.license.Device;
import de.talvatia.security.license.License;
import de.talvatia.security.license.LicenseHandler;
import de.talvatia.security.license.Option;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.Callback;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.JAXB;

@SuppressWarnings("NonConstantFieldWithUpperCaseName")
public class MenuFileController extends MenuController {
    /**
     * Box holding the pulse-file controls; it is shown only while a connected device reports the
     * CUSTOM_PULSES capability.
     */
    @FXML private VBox      VBoxPulse;
    /**
     * Starts service entry; hidden while the application is in SERVICE mode.
     */
    @FXML private Button    ButtonService;
    /**
     * Password input for a service license whose key is password-derived; it stays hidden until
     * enterServiceLevel(File) toggles it on.
     */
    @FXML private PasswordField TextFieldServicePwd;
    /**
     * Leaves service mode; visible only while the application is in SERVICE mode.
     */
    @FXML private Button    ButtonServiceExit;

    /**
     * SERVICE option found for this device's serial by the last enterServiceLevel(File) call;
     * ServicePwdAction passes it to Auth.getAuthKey.
     */
    private Option serviceOption = null;
    /**
     * Cipher-key authentication of serviceOption; a non-null value means a password step is
     * pending. It is reset to null on each enterServiceLevel(File) call and again once service
     * mode is entered.
     */
    private Authentication serviceAuth = null;
    /**
     * Mode seen by the last appmode update; a change from it triggers a pulse shape refresh.
     */
    private AccessMode previousAppMode = AccessMode.USER;

    @Override
    public void init() {
        // Base setup runs first; the password field and the exit button are then hidden and
        // unmanaged, so they take no layout space and the menu starts in its user-mode layout
        // before any appmode update arrives.
        super.init();
        TextFieldServicePwd.setVisible(false);
        TextFieldServicePwd.setManaged(false);
        ButtonServiceExit.setVisible(false);
        ButtonServiceExit.setManaged(false);

        getApplication().registerUpdateHandler("connect", new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // On each connect event the pulse box follows the device: it is shown only when
                // connected with the CUSTOM_PULSES capability and hidden on disconnect.
                if (getApplication().getUsbThread().getDevice().isConnected()) {
                    final AppData appData = (AppData) getApplication().getHighLevelQueue().getAppData();

                    toggleNode(VBoxPulse, appData.device.hasCapability(Capability.CUSTOM_PULSES));
                } else {
                    toggleNode(VBoxPulse, false);
                }
                return 0;
            }
        });

        getApplication().registerUpdateHandler("appmode", new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // Exactly one of the service button and the exit button is shown. The password
                // field is hidden in both branches, so any pending password prompt is dismissed by
                // an appmode update.
                if (getApplication().appMode.isMode(AccessMode.SERVICE)) {
                    ButtonService.setVisible(false);
                    ButtonService.setManaged(false);
                    TextFieldServicePwd.setVisible(false);
                    TextFieldServicePwd.setManaged(false);
                    ButtonServiceExit.setVisible(true);
                    ButtonServiceExit.setManaged(true);
                } else {
                    ButtonServiceExit.setVisible(false);
                    ButtonServiceExit.setManaged(false);
                    TextFieldServicePwd.setVisible(false);
                    TextFieldServicePwd.setManaged(false);
                    ButtonService.setVisible(true);
                    ButtonService.setManaged(true);
                }

                // Comparing with the stored mode limits the pulse shape request to real mode
                // changes; for example USER to SERVICE refreshes once, while a repeated SERVICE
                // event does nothing.
                if (!getApplication().appMode.isMode(previousAppMode)) {
                    previousAppMode = (AccessMode) getApplication().appMode.getMode();
                    // update pulse shapes
                    final QuantiFlashThread app = (QuantiFlashThread) getApplication().getHighLevelQueue();
                    // Pulse shapes are requested again only for a connected device for which
                    // isMC_BD_B() holds, and only when a connector exists.
                    if (app.isConnected() && app.getAppData().device.isMC_BD_B()) {
                        Connector  connector = app.getConnector();
                        if (connector != null) {
                            connector.requestPulseShapes();
                        }
                    }
                }
                return 0;
            }
        });
    }

    /**
     * Loads a .profile XML file into the active pulse and channel settings, then sends the same
     * values to the device as HID set-parameter reports.
     */
    @FXML
    void MenuLoadProfileAction(ActionEvent event) {
        final QuantiFlashThread hlq = (QuantiFlashThread) getApplication().getHighLevelQueue();

        FileChooser fc = new FileChooser();
        fc.setTitle("Open profile file");

        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Profile file (*.profile)", "*.profile");
        fc.getExtensionFilters().add(extFilter);

        // Last used profile directory from the preferences; with no stored value the empty path
        // resolves to the process working directory.
        File path = new File(hlq.getProperty(Const.Properties.profilePath.name(), "")).getAbsoluteFile();
        if (path.exists()) {
            fc.setInitialDirectory(path);
        }

        File load = fc.showOpenDialog(getApplication().getPrimaryStage());
        if (load != null) {
            // save profile file path
            if (!load.getParentFile().equals(path)) {
                hlq.setProperty(Const.Properties.profilePath.name(), load.getParent());
                hlq.savePreferences();
            }
            if (load.canRead()) {
                // set load data for pulse- and channel settings
                PulseSettings pulseSettings = hlq.getAppData().getActivePulseSettings();
                ChannelSettings channelSettings = hlq.getAppData().getActiveChannelSettings();
                // Channel index used for the per-channel LED mode and the manual intensity; all
                // other reports go to index 0.
                int channel = hlq.getAppData().device.activeChannel.get();
                // JAXB fills a new ProfileSettings from the XML through its public fields.
                ProfileSettings profileSettings = JAXB.unmarshal(load, ProfileSettings.class);

                // send out reports for controller settings
                Connector connector = hlq.getConnector();
                USBThread usbThread = getApplication().getUsbThread();

                // apply loaded settings to the model
                pulseSettings.ledControl.set(profileSettings.ledControl);
                channelSettings.ledMode.set(profileSettings.ledMode);
                pulseSettings.pulseIntensityModeLinear.set(profileSettings.pulseIntensityModeLinear);
                pulseSettings.pulseIntensityLinear.set(profileSettings.pulseIntensityLinear);
                pulseSettings.pulseIntensityLog.set(profileSettings.pulseIntensityLog);
                // The profile keeps per-mode intensities as float; the int cast truncates toward
                // zero, e.g. 12.9 becomes 12.
                channelSettings.getPulseIntensityProperty(LEDMode.DARK).set((int) profileSettings.pulseIntensityDark);
                channelSettings.getPulseIntensityProperty(LEDMode.MEDIUM).set((int) profileSettings.pulseIntensityMedium);
                channelSettings.getPulseIntensityProperty(LEDMode.BRIGHT).set((int) profileSettings.pulseIntensityBright);

                // LED Control
                usbThread.sendOutReport(new SetParamOutReport(GetSetParameter.LED_CONTROL, 0,
                        profileSettings.ledControl.ordinal()));
                // LED control is sent as its enum ordinal and then read back with a get-parameter
                // report.
                usbThread.sendOutReport(new GetParamOutReport(GetSetParameter.LED_CONTROL, 0));
                // set intensity depending on LED control
                switch (profileSettings.ledControl) {
                    case AUTOMATIC:
                        if (profileSettings.pulseIntensityModeLinear) {
                            usbThread.sendOutReport(new SetParamOutReport(GetSetParameter.PULSE_INTENSITY_LINEAR, 0,
                                    profileSettings.pulseIntensityLinear));
                        } else {
                            usbThread.sendOutReport(new SetParamOutReport(GetSetParameter.PULSE_INTENSITY_LOG, 0,
                                    profileSettings.pulseIntensityLog));
                        }
                        break;
                    case MANUALLY:
                        // ChannelSettings translates the LED mode into its HID parameter value
                        // before sending.
                        usbThread.sendOutReport(new SetParamOutReport(GetSetParameter.LED_MODE, channel,
                                channelSettings.translateHIDParamLedMode(profileSettings.ledMode)));
                        // Picks the stored intensity of the loaded LED mode; a mode other than
                        // DARK, MEDIUM or BRIGHT sends no manual intensity.
                        switch (profileSettings.ledMode) {
                            case DARK:
                                connector.setManualIntensity(channel, (int) profileSettings.pulseIntensityDark);
                                break;
                            case MEDIUM:
                                connector.setManualIntensity(channel, (int) profileSettings.pulseIntensityMedium);
                                break;
                            case BRIGHT:
                                connector.setManualIntensity(channel, (int) profileSettings.pulseIntensityBright);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }

                // remaining pulse settings
                usbThread.sendOutReport(new SetParamOutReport(GetSetParameter.COUNT_RATE, 0,
                        profileSettings.countRate));
                // These four reports are sent for every control mode, after the intensity reports.
                usbThread.sendOutReport(new SetParamOutReport(GetSetParameter.PULSE_DURATION, 0,
                        profileSettings.pulseDuration));
                usbThread.sendOutReport(new SetParamOutReport(GetSetParameter.ACTIVE_PULSE_SHAPE, 0,
                        profileSettings.activePulseShape));
                usbThread.sendOutReport(new SetParamOutReport(GetSetParameter.TRIGGER_INTENSITY, 0,
                        profileSettings.triggerIntensity));
            } else {
                // A file the process cannot read changes neither the model nor the device.
                getApplication().showPopupMessage("Can not read file " + load.getAbsolutePath());
            }
        }
    }

    @FXML
    void MenuSaveProfileAction(ActionEvent event) {
        FileChooser fc = new FileChooser();
        fc.setTitle("Save profile file");

        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Profile file (*.profile)",
                "*.profile");
        fc.getExtensionFilters().add(extFilter);

        File path = new File(getApplication().getHighLevelQueue().getProperty(Const.Properties.profilePath.name(),
                "")).getAbsoluteFile();
        if (path.exists()) {
            fc.setInitialDirectory(path);
        }

        File save = fc.showSaveDialog(getApplication().getPrimaryStage());
        if (save != null) {
            // save profile file path
            if (!save.getParentFile().equals(path)) {
                getApplication().getHighLevelQueue().setProperty(Const.Properties.profilePath.name(),
                        save.getParent());
                getApplication().getHighLevelQueue().savePreferences();
            }
            // Adds .profile when it is missing, e.g. "lab" becomes "lab.profile" and "lab.xml"
            // becomes "lab.xml.profile".
            if (!save.getName().endsWith(".profile")) {
                save = new File(save.getAbsolutePath() + ".profile");
            }
            // An existing file must be writable; a new file is written without a check beforehand.
            if (!save.exists() || save.canWrite()) {
                // save data of pulse- and channel settings
                PulseSettings pulseSettings = ((QuantiFlashThread) getApplication().getHighLevelQueue()).getAppData().
                        getActivePulseSettings();
                ChannelSettings channelSettings = ((QuantiFlashThread) getApplication().getHighLevelQueue()).getAppData()
                        .getActiveChannelSettings();

                // Fills every field of ProfileSettings from the model, so the load action can
                // apply a saved file again.
                ProfileSettings profileSettings = new ProfileSettings();
                profileSettings.pulseIntensityLinear = pulseSettings.pulseIntensityLinear.get();
                profileSettings.pulseIntensityLog = pulseSettings.pulseIntensityLog.get();
                profileSettings.pulseIntensityModeLinear = pulseSettings.pulseIntensityModeLinear.get();
                profileSettings.countRate = pulseSettings.countRate.get();
                profileSettings.pulseDuration = pulseSettings.pulseDuration.get();
                profileSettings.activePulseShape = pulseSettings.activePulseShape.get();
                profileSettings.ledControl = pulseSettings.ledControl.get();
                profileSettings.ledMode = channelSettings.ledMode.get();
                profileSettings.pulseIntensityDark = channelSettings.getPulseIntensityProperty(LEDMode.DARK).get();
                profileSettings.pulseIntensityMedium = channelSettings.getPulseIntensityProperty(LEDMode.MEDIUM).get();
                profileSettings.pulseIntensityBright = channelSettings.getPulseIntensityProperty(LEDMode.BRIGHT).get();
                profileSettings.triggerIntensity = pulseSettings.triggerIntensity.get();

                // JAXB writes the object as XML to the chosen file, replacing any existing
                // content.
                JAXB.marshal(profileSettings, save);
            } else {
                getApplication().showPopupMessage("Can not save file " + save.getAbsolutePath());
            }
        }
    }

    @FXML
    void MenuPulseOpenAction(ActionEvent event) {
        final AppData appData = (AppData) getApplication().getHighLevelQueue().getAppData();

        // The license feature check comes before any file dialog is shown.
        if (!appData.device.isAllowedFeature(Feature.CUSTOM_PULSES)) {
            getApplication().showPopupMessage("Feature not available. Please upgrade.");
            return;
        }

        // At most 16 shapes are kept. A new shape takes slot maxPulseShapeSlot + 1, so once slot
        // 15 is used, e.g. after a maximum slot of 14, further imports are refused.
        if (appData.pulseShapes.size() >= 16 || appData.maxPulseShapeSlot >= 15) {
            getApplication().showPopupMessage("Maximum number of pulses reached.");
            return;
        }

        FileChooser fc = new FileChooser();
        fc.setTitle("Open pulse file");

        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("CSV or text files (*.csv, *.txt)",
                "*.csv", "*.txt");
        fc.getExtensionFilters().add(extFilter);

        File path = new File(getApplication().getHighLevelQueue().getProperty(Const.Properties.pulsePath.name(),
                "")).getAbsoluteFile();
        if (path.exists()) {
            fc.setInitialDirectory(path);
        }

        File load = fc.showOpenDialog(getApplication().getPrimaryStage());
        if (load != null) {
            // save pulse file path
            if (!load.getParentFile().equals(path)) {
                getApplication().getHighLevelQueue().setProperty(Const.Properties.pulsePath.name(),
                        load.getParent());
                getApplication().getHighLevelQueue().savePreferences();
            }
            PulseShape pulseShape = new PulseShape();

            try {
                // ISO-8859-1 maps every byte to a character, so reading never fails on the
                // encoding; each line becomes one candidate point.
                List<String> lines = Files.readAllLines(load.toPath(), Charset.forName("ISO-8859-1"));
                pulseShape.slot = (byte) (appData.maxPulseShapeSlot + 1);
                // filename without extension but max 14 characters
                pulseShape.name = load.getName().substring(0, load.getName().lastIndexOf('.'));
                if (pulseShape.name.length() > 14) {
                    pulseShape.name = pulseShape.name.substring(0, 14);
                }

                // if name exists, clip and add number
                String newName = pulseShape.name;
                int i = 1;
                boolean nameUnique;
                do {
                    nameUnique = true;
                    for (PulseShape ps : appData.pulseShapes.values()) {
                        if (ps.name.equals(newName)) {
                            nameUnique = false;
                            i++;
                            // add number
                            String iString = String.valueOf(i);
                            if (pulseShape.name.length() > (14 - iString.length())) {
                                newName = pulseShape.name.substring(0, 14 - iString.length()) + i;
                            } else {
                                newName = pulseShape.name + i;
                            }
                            break;
                        }
                    }
                } while (!nameUnique);
                pulseShape.name = newName;

                // The array is sized to all lines, so skipped lines leave unused entries at the
                // end.
                pulseShape.numberOfPoints = lines.size();
                pulseShape.data = new short[pulseShape.numberOfPoints];
                // read lines, parse values and store in data vector
                int i2 = 0;
                short max = 0;
                for (String line : lines) {
                    try {
                        // Lines that Short.parseShort rejects are skipped, including blank lines
                        // and values outside -32768 to 32767. Accepted values are clamped to 0 to
                        // MAX_DATA_VALUE, and max tracks the peak for the half-maximum search.
                        pulseShape.data[i2] = Short.parseShort(line.trim());
                        if (pulseShape.data[i2] > PulseShape.MAX_DATA_VALUE) {
                            pulseShape.data[i2] = PulseShape.MAX_DATA_VALUE;
                        }
                        if (pulseShape.data[i2] < 0) {
                            pulseShape.data[i2] = 0;
                        }
                        if (pulseShape.data[i2] > max) {
                            max = pulseShape.data[i2];
                        }
                        i2++;
                    } catch (NumberFormatException ignored) {
                        // skip invalid entry
                    }
                }
                // The shape is accepted only with at least one parsed value, a peak above 0 and at
                // most 4096 lines; the limit counts lines, not parsed values.
                if (i2 != 0 && max != 0 && pulseShape.numberOfPoints <= 4096) {
                    // if some entries were invalid, zero remaining points
                    for (; i2<pulseShape.numberOfPoints; i2++) {
                        pulseShape.data[i2] = 0;
                    }
                    // find fwhm_start
                    short midPoint = (short) (max / 2);
                    pulseShape.fwhmStart = 0;
                    // fwhmStart becomes the first index whose value reaches midPoint; e.g. data 0,
                    // 200, 1000, 600, 100 with midPoint 500 gives 2.
                    for (i2=0; i2<pulseShape.numberOfPoints; i2++) {
                        if (pulseShape.data[i2] >= midPoint) {
                            break;
                        }
                    }
                    if (i2 < pulseShape.numberOfPoints) {
                        pulseShape.fwhmStart = i2;
                    }
                    // find fwhm_stop
                    pulseShape.fwhmStop = pulseShape.numberOfPoints-1;
                    // fwhmStop becomes the last index whose value reaches midPoint, searched from
                    // the end; the same example gives 3.
                    for (i2=pulseShape.numberOfPoints-1; i2>=0; i2--) {
                        if (pulseShape.data[i2] >= midPoint) {
                            break;
                        }
                    }
                    if (i2 >= 0) {
                        pulseShape.fwhmStop = i2;
                    }

                    // The buffer holds ceil(n / 2) 32-bit words, so an odd count gets one zero
                    // short as padding; e.g. 5 points give 3 words, 12 bytes. Little-endian order
                    // fixes the byte layout that the CRC is computed over.
                    ByteBuffer bb = ByteBuffer.allocate((int) Math.ceil((double)pulseShape.numberOfPoints/2.0)*4);
                    bb.order(ByteOrder.LITTLE_ENDIAN);
                    ShortBuffer sb = bb.asShortBuffer();
                    sb.put(pulseShape.data);
                    pulseShape.crc = CRC.calcCRC(bb);

                    // The model is updated before sending, so the next import sees the new slot
                    // and name.
                    appData.pulseShapes.put(pulseShape.slot, pulseShape);
                    appData.maxPulseShapeSlot = pulseShape.slot;

                    USBThread usbThread = getApplication().getUsbThread();
                    // The meta report carries the point count, the half-maximum bounds, the CRC
                    // and the name ahead of the data packets.
                    usbThread.sendOutReport(new WriteShapeMetaOutReport(pulseShape.slot, pulseShape.numberOfPoints,
                            pulseShape.fwhmStart, pulseShape.fwhmStop, pulseShape.crc, pulseShape.name));
                    // send data in packets of 30 points
                    for (short iPkgNr=0; iPkgNr<pulseShape.getNumberOfPackets(); iPkgNr++) {
                        usbThread.sendOutReport(new WriteShapeDataOutReport(pulseShape.slot, iPkgNr,
                                Arrays.copyOfRange(pulseShape.data, iPkgNr*30,
                                        Math.min((iPkgNr+1)*30,
                                                pulseShape.numberOfPoints))));
                    }
                } else {
                    getApplication().showPopupMessage("No valid data found in the file.");
                }
            } catch (IOException e) {
                // A read failure is only printed; no popup is shown and the model is left
                // unchanged.
                e.printStackTrace();
            }
        }
    }

    @FXML
    void MenuImportLicenseAction(ActionEvent event) {
        try {
            final QuantiFlashThread app = (QuantiFlashThread) getApplication().getHighLevelQueue();
            final AppData perspective = app.getAppData();

            FileChooser fc = new FileChooser();
            fc.setTitle("Open feature license file");

            FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("License files (*.lic)", "*.lic");
            fc.getExtensionFilters().add(extFilter);

            File path = new File(getApplication().getHighLevelQueue().getProperty(Const.Properties.featureLicensePath.name(),
                    "")).getAbsoluteFile();
            if (path.exists()) {
                fc.setInitialDirectory(path);
            }

            File load = fc.showOpenDialog(getApplication().getPrimaryStage());
            if (load != null) {
                // save feature license file path
                if (!load.getParentFile().equals(path)) {
                    getApplication().getHighLevelQueue().setProperty(Const.Properties.featureLicensePath.name(), load.getParent());
                    getApplication().getHighLevelQueue().savePreferences();
                }
                LicenseHandler licenseHandler = new LicenseHandler();
                licenseHandler.loadLicenseDataFromFile(load);
                License license = licenseHandler.getLicense();

                boolean foundFeatureInLicenseFile = false;
                // Devices, serials and the AppData device are null-checked, and only entries whose
                // serial equals the connected device's serial are used.
                for (Device device: license.getDevices()) {
                    if (device != null && device.getSerial() != null &&
                            perspective != null && perspective.device != null &&
                            device.getSerial().equals(perspective.device.serial.get())) {
                        for (Option option : device.getOptions()) {
                            for (Authentication authentication : option.getAuthentications()) {
                                // Only FEATURE authentications whose instance is an AuthFeature
                                // are applied; all others are ignored.
                                if (authentication.getType().equals(Authentication.AuthInstanceType.FEATURE) &&
                                        authentication.getInstance() instanceof AuthFeature) {
                                    final AuthFeature feature = (AuthFeature) authentication.getInstance();

                                    if (option.getType().equals(Option.OptionType.PERSISTENT)) {
                                        foundFeatureInLicenseFile = true;
                                        // The second int packs the algorithm code in the low byte
                                        // and the key configuration shifted left by 8, since <<
                                        // binds tighter than |; e.g. algorithm 3 with
                                        // configuration 2 gives 3 | 512 = 515. The authentication
                                        // value is a hex string turned into raw bytes.
                                        app.runAuthCommand(Command.ACTIVATE_FEATURE, (short) 0, new int[]{feature.getFeatureNo(),
                                                feature.getAuthAlg().getNumVal() | feature.getKeyConf().getIntValue() << 8},
                                                DatatypeConverter.parseHexBinary(authentication.getValue()),
                                                new Callback<Object, Object>() {
                                            @Override
                                            public Object call(Object param) {
                                                // Runs when the command completes; it logs the
                                                // feature, pauses 100 ms, then asks again for
                                                // FEATURES_AVAILABLE of that feature's pot.
                                                final Feature f = Feature.getEnum(feature.getFeatureNo());
                                                getApplication().log("Permanent Feature " + f.name() +
                                                        " (" + feature.getFeatureNo() + ") activated");
                                                // request the activated feature again
                                                try {
                                                    Thread.sleep(100);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                getApplication().getUsbThread().sendOutReport(new GetParamOutReport(
                                                        GetSetParameter.FEATURES_AVAILABLE, f.getPotNumber()));
                                                return null;
                                            }
                                        });
                                    } else if (option.getType().equals(Option.OptionType.TRIAL)) {
                                        // A trial option counts only while validUntil is after the
                                        // current time; expired trials are skipped and leave the
                                        // found flag unset.
                                        Calendar now = Calendar.getInstance();
                                        if (option.getValidUntil().after(now.getTime())) {
                                            foundFeatureInLicenseFile = true;
                                            app.runAuthCommand(Command.TEMPORARY_FEATURE, (short) 0, new int[]{feature.getFeatureNo(),
                                                    feature.getAuthAlg().getNumVal() | feature.getKeyConf().getIntValue() << 8},
                                                    DatatypeConverter.parseHexBinary(authentication.getValue()),
                                                    new Callback<Object, Object>() {
                                                @Override
                                                public Object call(Object param) {
                                                    final Feature f = Feature.getEnum(feature.getFeatureNo());
                                                    getApplication().log("Temporary Feature " + f.name() +
                                                            " (" + feature.getFeatureNo() + ") activated");
                                                    // request the activated feature again
                                                    try {
                                                        Thread.sleep(100);
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                    }
                                                    getApplication().getUsbThread().sendOutReport(new GetParamOutReport(
                                                            GetSetParameter.FEATURES_AVAILABLE, f.getPotNumber()));
                                                    // The contains check records each temporary feature
                                                    // once, keeping the list free of duplicates.
                                                    if (!perspective.device.temporaryFeatures.get().contains(f)) {
                                                        perspective.device.temporaryFeatures.get().add(f);
                                                    }
                                                    return null;
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The popup appears only when no activation command was sent for this device.
                if (!foundFeatureInLicenseFile) {
                    getApplication().showPopupMessage("No features in license file for this device.");
                }
            }
        } catch (InterruptedException e) {
            // Thrown by runAuthCommand; it is only printed.
            e.printStackTrace();
        }
    }

    @FXML
    void MenuFirmwareUpdateAction(ActionEvent event) {
        final AppData appData = (AppData) getApplication().getHighLevelQueue().getAppData();

        FileChooser fc = new FileChooser();
        fc.setTitle("Open firmware update");

        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Firmware update files (*.dfuae)", "*.dfuae");
        fc.getExtensionFilters().add(extFilter);

        File path = new File(getApplication().getHighLevelQueue().getProperty(Const.Properties.firmwarePath.name(),
                "")).getAbsoluteFile();
        if (path.exists()) {
            fc.setInitialDirectory(path);
        }

        File load = fc.showOpenDialog(getApplication().getPrimaryStage());
        if (load != null) {
            // save firmware file path
            if (!load.getParentFile().equals(path)) {
                getApplication().getHighLevelQueue().setProperty(Const.Properties.firmwarePath.name(), load.getParent());
                getApplication().getHighLevelQueue().savePreferences();
            }
            FileHandler fh = new FileHandler();
            // The firmware file is read against the device's serial number. When the file does not
            // parse or gives no firmware, nothing is queued.
            boolean loaded = fh.readFile(load.getAbsolutePath(), appData.device.serialNumber.get());
            // The raw list goes unchanged into the message as its payload.
            List firmwares = fh.getFirmwares();
            if (loaded && !firmwares.isEmpty()) {
                try {
                    // The list is handed to the high-level queue as a FIRMWARE_UPDATE message; an
                    // interrupt while queueing is only printed.
                    getApplication().getHighLevelQueue().addMessage(new Message(
                            Message.MessageType.FIRMWARE_UPDATE, firmwares));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @FXML
    void MenuServiceAction(ActionEvent event) {
        File systemLevelLicenseFrame = new File(new File(getApplication().getWorkingDirectory()).getParentFile().
                getAbsolutePath() + File.separator + "licenses" + File.separator + "Service.lic");

        // Short-circuit: a missing file skips enterServiceLevel, while a present file that returns
        // false falls through to the next location.
        if (!systemLevelLicenseFrame.exists() || !enterServiceLevel(systemLevelLicenseFrame)) {
            systemLevelLicenseFrame = new File(getApplication().getAppDataPath() + File.separator + "licenses" +
                    File.separator + "Service.lic");
            if (!systemLevelLicenseFrame.exists() || !enterServiceLevel(systemLevelLicenseFrame)) {
                // otherwise let the user pick a service license file
                FileChooser fc = new FileChooser();
                fc.setTitle("Open service license file");

                FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("License files (*.lic)", "*.lic");
                fc.getExtensionFilters().add(extFilter);

                // This dialog starts in the working directory when no path is stored; the other
                // dialogs fall back to an empty path.
                File path = new File(getApplication().getHighLevelQueue().getProperty(Const.Properties.serviceLicensePath.name(),
                        getApplication().getWorkingDirectory())).getAbsoluteFile();
                if (path.exists()) {
                    fc.setInitialDirectory(path);
                }

                File load = fc.showOpenDialog(getApplication().getPrimaryStage());
                if (load != null) {
                    // save service license file path
                    if (!load.getParentFile().equals(path)) {
                        getApplication().getHighLevelQueue().setProperty(Const.Properties.serviceLicensePath.name(),
                                load.getParent());
                        getApplication().getHighLevelQueue().savePreferences();
                    }
                    // The result is not checked; a chosen file without a usable option leaves the
                    // menu unchanged.
                    enterServiceLevel(load);
                }
            }
        }
    }

    @FXML
    void ServicePwdAction(ActionEvent event) {
        if (!getApplication().appMode.isMode(AccessMode.SERVICE)) {
            // A pending CIPHERKEY authentication from enterServiceLevel(File) is required; without
            // one, access is denied and the field is hidden.
            if (serviceAuth != null && serviceAuth.getType().equals(Authentication.AuthInstanceType.CIPHERKEY) &&
                    serviceAuth.getInstance() instanceof AuthCipherKey) {
                final AuthCipherKey cipherKey = (AuthCipherKey) serviceAuth.getInstance();

                // Password-based key generation uses the field text, and NONE derives the key from
                // an empty password. In both cases a null key from Auth.getAuthKey means denial.
                if (!cipherKey.getKeyGen().equals(PBKeyGeneration.NONE)) {
                    byte[] systemLevelDerivedKey = Auth.getAuthKey(serviceOption, serviceAuth, TextFieldServicePwd.getText());
                    if (systemLevelDerivedKey != null) {
                        // enter System Level with given password
                        enterServiceLevel(cipherKey.getAuthAlg(), cipherKey.getAuthKeyConf(), systemLevelDerivedKey);
                    } else {
                        getApplication().showPopupMessage("Service Access denied!");
                        TextFieldServicePwd.setVisible(false);
                        TextFieldServicePwd.setManaged(false);
                    }
                } else {
                    byte[] systemLevelDerivedKey = Auth.getAuthKey(serviceOption, serviceAuth, "");
                    if (systemLevelDerivedKey != null) {
                        // enter System Level without password
                        enterServiceLevel(cipherKey.getAuthAlg(), cipherKey.getAuthKeyConf(), systemLevelDerivedKey);
                    } else {
                        getApplication().showPopupMessage("Service Access denied!");
                        TextFieldServicePwd.setVisible(false);
                        TextFieldServicePwd.setManaged(false);
                    }
                }
            } else {
                getApplication().showPopupMessage("Service Access denied!");
                TextFieldServicePwd.setVisible(false);
                TextFieldServicePwd.setManaged(false);
            }
        } else {
            // already System Level
            getApplication().update("appmode");
        }
    }

    @FXML
    void MenuServiceExitAction(ActionEvent event) {
        try {
            final AppData appData = ((QuantiFlashThread) getApplication().getHighLevelQueue()).getAppData();
            if (getApplication().appMode.hasAccess(AccessMode.SERVICE) ||
                    appData.device.statusFields.get().state.equals(StateEnum.SERVICE)) {
                ((QuantiFlashThread) getApplication().getHighLevelQueue())
                        .enterSystemLevel(new byte[0], (short) 0, new int[]{AccessMode.USER.getNumVal(), AuthAlgorithm.NONE.getNumVal()},
                                new Callback<Object, Object>() {
                            @Override
                            public Object call(Object param) {
                                // Work is posted with Platform.runLater, so it runs on the JavaFX
                                // application thread.
                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.info("Enter User Mode");
                                        // request again all features
                                        for (int i=0; i<Feature.MAX_POTS; i++) {
                                            getApplication().getUsbThread().sendOutReport(
                                                    new GetParamOutReport(GetSetParameter.FEATURES_AVAILABLE, i));
                                        }
                                    }
                                });
                                return null;
                            }
                        });
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @FXML
    void MenuExitAction(ActionEvent event) {
        getApplication().exit();
    }

    /**
     * Looks up a currently valid SERVICE option for the connected device's serial in the license
     * file. It returns true when it starts service entry directly, or when it toggles the password
     * field for a pending authentication. It returns false when no cipher-key authentication was
     * found.
     */
    public boolean enterServiceLevel(File file) {
        final AppData appData = ((QuantiFlashThread) getApplication().getHighLevelQueue()).getAppData();

        // search for "SERVICE" option
        LicenseHandler licenseHandler = new LicenseHandler();
        licenseHandler.loadLicenseDataFromFile(file);
        License license = licenseHandler.getLicense();

        // Clears the earlier state, so a failed lookup leaves no stale authentication for
        // ServicePwdAction.
        serviceAuth = null;
        serviceOption = null;
        if (appData != null && appData.device != null) {
            serviceOption = license.findOption(appData.device.serial.get(), "SERVICE");
            if (serviceOption != null && serviceOption.isCurrentlyValid()) {
                serviceAuth = serviceOption.findAuth(AuthCipherKey.class);
                if (serviceAuth != null) {
                    final AuthCipherKey cipherKey = (AuthCipherKey) serviceAuth.getInstance();
                    // Only a key generation of NONE enters directly. A password-based key falls
                    // through to the field toggle with serviceAuth kept.
                    if (cipherKey.getKeyGen().equals(PBKeyGeneration.NONE)) {
                        byte[] systemLevelDerivedKey = Auth.getAuthKey(serviceOption,
                                serviceAuth, "");
                        if (systemLevelDerivedKey != null) {
                            // enter System Level
                            enterServiceLevel(cipherKey.getAuthAlg(), cipherKey.getAuthKeyConf(), systemLevelDerivedKey);
                            return true;
                        }
                    }
                }
            }
        }
        // Reached with serviceAuth set when the key is password-based or the passwordless
        // derivation returned null. A second call hides the field again.
        if (serviceAuth != null) {
            // toggle password field
            if (TextFieldServicePwd.isVisible()) {
                TextFieldServicePwd.setVisible(false);
                TextFieldServicePwd.setManaged(false);
            } else {
                TextFieldServicePwd.setVisible(true);
                TextFieldServicePwd.setManaged(true);
                TextFieldServicePwd.requestFocus();
            }
            return true;
        }
        return false;
    }

    /**
     * Asks the QuantiFlashThread to enter SERVICE mode with the derived key. The parameter packs
     * the algorithm in the low byte and the key configuration in the next, e.g. algorithm 1 with
     * configuration 4 gives 1 | 1024 = 1025.
     */
    public void enterServiceLevel(AuthAlgorithm algorithm, KeyConfiguration keyConfiguration, byte[] systemLevelDerivedKey) {
        try {
            ((QuantiFlashThread) getApplication().getHighLevelQueue())
                    .enterSystemLevel(systemLevelDerivedKey, (short) 0,
                    new int[]{AccessMode.SERVICE.getNumVal(), algorithm.getNumVal() | keyConfiguration.getIntValue() << 8},
                    new Callback<Object, Object>() {
                @Override
                public Object call(Object param) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            // After service mode is entered, the pending authentication and the
                            // typed password are cleared, and every feature pot is requested
                            // again.
                            serviceAuth = null;
                            Log.info("Enter Service Mode");
                            TextFieldServicePwd.setText("");
                            // request again all features
                            for (int i=0; i<Feature.MAX_POTS; i++) {
                                getApplication().getUsbThread().sendOutReport(
                                        new GetParamOutReport(GetSetParameter.FEATURES_AVAILABLE, i));
                            }
                        }
                    });
                    return null;
                }
            });
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * XML form of a profile, written and read by JAXB through its public fields. The per-mode
     * intensities are float here but int in the channel model, so they are cast on load.
     */
    private static class ProfileSettings {
        public float pulseIntensityLinear;
        public float pulseIntensityLog;
        public boolean pulseIntensityModeLinear;
        public int countRate;
        public int pulseDuration;
        public int activePulseShape;
        /**
         * The load action sends this value to the device as its enum ordinal, so the order of the
         * enum constants must match the device's numbering.
         */
        public LEDControl ledControl;
        public LEDMode ledMode;
        public float pulseIntensityDark;
        public float pulseIntensityMedium;
        public float pulseIntensityBright;
        public int triggerIntensity;
    }
}
