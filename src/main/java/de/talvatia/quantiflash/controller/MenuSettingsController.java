/*
 * Drives the device settings menu in a JavaFX view: it fills the option lists, restores stored
 * preferences from the high-level queue and registers three update handlers ("connect", "update",
 * "appmode"). Those handlers show, hide or enable controls from the connected app type, device
 * capabilities, allowed features and firmware level. User actions either persist a preference
 * (setProperty or removeProperty, then savePreferences) or send parameter and command reports to
 * the device. The TCP server toggle, the autoconnect checkbox and the TCP_INTERFACE feature work
 * together through checkAutostartTcpServer. Two timestamp fields make the "update" handler refresh
 * controls only when device or channel data is newer.
 */
package de.talvatia.quantiflash.controller;

import de.talvatia.application.HighLevelQueueThread;
import de.talvatia.application.Log;
import de.talvatia.application.ServerHandler;
import de.talvatia.application.TcpServerThread;
import de.talvatia.common.Format;
import de.talvatia.gui.fx.MenuController;
import de.talvatia.hid.CallbackOutReport;
import de.talvatia.hid.InReport;
import de.talvatia.hid.OutReport;
import de.talvatia.hid.USBThread;
import de.talvatia.model.AppType;
import de.talvatia.quantiflash.AccessMode;
import de.talvatia.quantiflash.Application;
import de.talvatia.quantiflash.Const;
import de.talvatia.quantiflash.ContentMainController;
import de.talvatia.quantiflash.QuantiFlashThread;
import de.talvatia.quantiflash.hid.Command;
import de.talvatia.quantiflash.hid.CommandOutReport;
import de.talvatia.quantiflash.hid.GetParamOutReport;
import de.talvatia.quantiflash.hid.GetSetParameter;
import de.talvatia.quantiflash.hid.SetParamOutReport;
import de.talvatia.quantiflash.model.AppData;
import de.talvatia.quantiflash.model.Capability;
import de.talvatia.quantiflash.model.ChannelSettings;
import de.talvatia.quantiflash.model.Feature;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

public class MenuSettingsController extends MenuController {

    @FXML
    protected VBox VBoxDisplaySettings;
    @FXML
    protected ComboBox<String> ComboBoxDisplayIntensity;
    @FXML
    protected ComboBox<String> ComboBoxResetTimer;
    @FXML
    private Button ButtonFactoryReset;
    @FXML
    private ToggleButton ToggleButtonTcpServer;
    @FXML
    private TextField TextFieldTCPPort;
    @FXML
    private CheckBox CheckBoxTcpAutoconnect;
    @FXML
    private ToggleButton ToggleButtonAdvancedSettings;
    @FXML
    private VBox VBoxAdvancedSettings;
    @FXML
    private CheckBox CheckBoxAutoUpdateCheck;
    @FXML
    private CheckBox CheckBoxUpdateUnstableVersions;
    @FXML
    private Label LabelUpdateRepository;
    @FXML
    private TextField TextFieldUpdateRepository;
    @FXML
    private VBox VBoxSettingsFeatureToggleCal;
    @FXML
    protected CheckBox CheckBoxActiveCalibrationTable;
    @FXML
    private Button ButtonResetUserOffsets;
    @FXML
    private VBox VBoxSettingsFeatureSetCurrentFlRange;
    @FXML
    private TextField TextFieldMinValidCurrentFl;
    @FXML
    private TextField TextFieldMaxValidCurrentFl;
    @FXML
    private Button ButtonRunSelfTests;
    /**
     * Device timestamp last applied to the controls. Starting at 0 means the first update carrying
     * a positive device timestamp refreshes everything.
     */
    private long lastUpdateMillisec = 0;
    /**
     * Same guard as lastUpdateMillisec, but for the active channel's settings, so device-level and
     * channel-level controls refresh independently.
     */
    private long lastUpdateChannelMillisec = 0;

    @Override
    public void init() {
        // Runs the base menu setup before this controller touches its own controls.
        super.init();
        // Every entry must parse as an int, because DisplayIntensityAction and the "update"
        // handler call Integer.parseInt on the selected item.
        ComboBoxDisplayIntensity.getItems().addAll("0", "10", "20", "30", "40", "50", "60", "70", "80", "90", "100");
        // "OFF" is the only non-numeric entry. convertResetTimerValue maps it to 10000, and every
        // other entry is parsed directly.
        ComboBoxResetTimer.getItems().addAll("10", "20", "40", "80", "120", "250", "500", "1000", "2000", "5000", "9999", "OFF");
        // Factory reset stays disabled unless the connected app type is APPLICATION, which the
        // check below tests.
        ButtonFactoryReset.setDisable(true);

        QuantiFlashThread hlQueue = (QuantiFlashThread) getApplication().getHighLevelQueue();
        // The null check covers the case where no app type is known yet, so equals is never called
        // on null.
        if (hlQueue.getConnectedAppType() != null
                && hlQueue.getConnectedAppType().equals(AppType.APPLICATION)) {
            ButtonFactoryReset.setDisable(false);
        }

        // With no stored port, the default port is used, turned into text by concatenating it with
        // an empty string.
        TextFieldTCPPort.setText(hlQueue.getProperty(Const.Properties.tcpPort.name(), "" + Const.defaultTcpPort));
        CheckBoxTcpAutoconnect.setSelected(hlQueue.getBooleanProperty(Const.Properties.tcpAutoconnect.name(), false));
        // Checked only when no ignore state is stored at all. AutoUpdateCheckAction clears all
        // three together when the box is checked, so this formula reproduces its last choice.
        CheckBoxAutoUpdateCheck.setSelected(!hlQueue.isIgnoredAllUpdates()
                && hlQueue.getIgnoredUpdateSWVersion() == null
                && hlQueue.getIgnoredUpdateFWVersion() == null);

        CheckBoxUpdateUnstableVersions.setSelected(hlQueue.getBooleanProperty(Const.Properties.updateUnstableVersions.name(), false));
        TextFieldUpdateRepository.setText(hlQueue.getProperty(Const.Properties.updateRepository.name(), ""));

        // Must follow the restore of CheckBoxTcpAutoconnect, because checkAutostartTcpServer reads
        // that checkbox to decide whether to start the server.
        checkAutostartTcpServer();

        // On each (dis)connect, the handler resets the controls to their safest visible state. It
        // stops the TCP server unless an APPLICATION is connected and hides every feature-gated
        // node. The "update" handler later re-shows nodes from the device data.
        getApplication().registerUpdateHandler("connect", new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                Log.debug("settings connect call");
                QuantiFlashThread hlQueue = (QuantiFlashThread) getApplication().getHighLevelQueue();
                // Disabled first, so every outcome except an APPLICATION connection leaves the
                // button disabled.
                ButtonFactoryReset.setDisable(true);
                if (hlQueue.getConnectedAppType() != null) {
                    if (hlQueue.getConnectedAppType().equals(AppType.APPLICATION)) {
                        ButtonFactoryReset.setDisable(false);
                        // Re-applies autostart after a reconnect, since the server may have been
                        // stopped on the previous disconnect.
                        checkAutostartTcpServer();
                    } else if (ToggleButtonTcpServer.isSelected()) {
                        // TcpServerAction reads the toggle state, not the event. Unselecting first
                        // makes the call take its stop branch.
                        ToggleButtonTcpServer.setSelected(false);
                        TcpServerAction(null);
                    }
                } else {
                    if (ToggleButtonTcpServer.isSelected()) {
                        ToggleButtonTcpServer.setSelected(false);
                        TcpServerAction(null);
                    }
                }

                // The update-channel options are hidden until the "update" handler finds the
                // matching allowed features.
                CheckBoxUpdateUnstableVersions.setVisible(false);
                CheckBoxUpdateUnstableVersions.setManaged(false);
                LabelUpdateRepository.setVisible(false);
                LabelUpdateRepository.setManaged(false);
                TextFieldUpdateRepository.setVisible(false);
                TextFieldUpdateRepository.setManaged(false);

                // The calibration checkbox stays disabled for firmware below FW_V1_4, because the
                // "update" handler only re-evaluates it at or above that level.
                CheckBoxActiveCalibrationTable.setDisable(true);
                VBoxSettingsFeatureToggleCal.setVisible(false);
                VBoxSettingsFeatureToggleCal.setManaged(false);

                toggleNode(ButtonResetUserOffsets, false);
                toggleNode(VBoxSettingsFeatureSetCurrentFlRange, false);
                toggleNode(VBoxDisplaySettings, false);
                toggleNode(ButtonRunSelfTests, false);
                return 0;
            }
        });

        // Refreshes controls from the queue's AppData, but only while an APPLICATION is connected.
        // Device-level and channel-level sections are gated separately by their timestamps.
        getApplication().registerUpdateHandler("update", new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                QuantiFlashThread hlQueue = (QuantiFlashThread) getApplication().getHighLevelQueue();
                if (hlQueue.getConnectedAppType() != null
                        && hlQueue.getConnectedAppType().equals(AppType.APPLICATION)) {
                    AppData data = hlQueue.getAppData();
                    ChannelSettings channel = data.getActiveChannelSettings();
                    Log.debug("settings update call");

                    // Strictly newer only: repeated calls with an unchanged device timestamp leave
                    // the combo boxes and visibility untouched.
                    if (lastUpdateMillisec < data.device.getLastUpdateMillisec()) {
                        lastUpdateMillisec = data.device.getLastUpdateMillisec();

                        toggleNode(VBoxDisplaySettings, data.device.hasCapability(Capability.DISPLAY));
                        if (data.device.hasCapability(Capability.DISPLAY)) {
                            // Re-selects only when nothing is selected or the value differs.
                            // Changing a ComboBox value fires its action handler, which would send
                            // the value back to the device.
                            if (ComboBoxDisplayIntensity.getSelectionModel().getSelectedItem() == null
                                    || data.device.displayIntensity.get() != Integer.parseInt(ComboBoxDisplayIntensity.getSelectionModel().getSelectedItem())) {
                                Log.debug("display intensity is " + data.device.displayIntensity.get());
                                ComboBoxDisplayIntensity.getSelectionModel().select(Integer.toString(data.device.displayIntensity.get()));
                            }

                            // The comparison goes through the string-to-int conversion. For
                            // example, the device reports 250 while the combo shows "OFF": 250 !=
                            // 10000, so "250" is selected.
                            if (ComboBoxResetTimer.getSelectionModel().getSelectedItem() == null
                                    || data.device.resetTimer.get() != convertResetTimerValue(ComboBoxResetTimer.getSelectionModel().getSelectedItem())) {
                                Log.debug("reset timer is " + convertResetTimerValue(data.device.resetTimer.get()));
                                ComboBoxResetTimer.getSelectionModel().select(convertResetTimerValue(data.device.resetTimer.get()));
                            }
                        }

                        // Below FW_V1_4 the calibration section keeps the hidden state set by the
                        // "connect" handler.
                        if (data.device.firmware.get().leastwise(Application.FW_V1_4)) {
                            toggleNode(VBoxSettingsFeatureToggleCal, data.device.isAllowedFeature(Feature.TOGGLE_CORRECTION_TABLE));
                        }
                        toggleNode(ButtonResetUserOffsets, data.device.hasCapability(Capability.OFFSET_CORRECTION));
                        // Needs both firmware FW_V1_5 and the allowed feature, the same test
                        // MinValidCurrentFlAction and MaxValidCurrentFlAction apply before
                        // sending.
                        toggleNode(VBoxSettingsFeatureSetCurrentFlRange, data.device.firmware.get().leastwise(Application.FW_V1_5) && data.device.isAllowedFeature(Feature.SET_CURRENT_FL_RANGE));

                        toggleNode(CheckBoxUpdateUnstableVersions, data.device.isAllowedFeature(Feature.UPDATE_UNSTABLE_CHANNEL));
                        toggleNode(LabelUpdateRepository, data.device.isAllowedFeature(Feature.UPDATE_MANUAL_REPOSITORY));
                        toggleNode(TextFieldUpdateRepository, data.device.isAllowedFeature(Feature.UPDATE_MANUAL_REPOSITORY));
                        // Gated by firmware alone, matching the check in MenuRunSelfTests.
                        toggleNode(ButtonRunSelfTests, data.device.firmware.get().leastwise(Application.FW_V2_5));
                    }

                    // Uses the active channel's settings fetched above, so switching the active
                    // channel only refreshes if that channel's timestamp is newer than the last
                    // one applied.
                    if (lastUpdateChannelMillisec < channel.getLastUpdateMillisec()) {
                        lastUpdateChannelMillisec = channel.getLastUpdateMillisec();

                        // Any non-zero active value counts as active. ActiveCalibrationTableAction
                        // writes 255 or 0.
                        CheckBoxActiveCalibrationTable.setSelected(channel.calibTable.get().active != 0);
                        if (data.device.firmware.get().leastwise(Application.FW_V1_4)) {
                            // When the feature is allowed but the channel's table has length 0,
                            // the checkbox is disabled so an empty table cannot be toggled.
                            CheckBoxActiveCalibrationTable.setDisable(data.device.isAllowedFeature(Feature.TOGGLE_CORRECTION_TABLE) && channel.calibTable.get().length == 0);
                        }

                        if (data.device.firmware.get().leastwise(Application.FW_V1_5)) {
                            // Values of 0 or below are shown as an empty field. An empty field
                            // makes the matching action handler send nothing.
                            TextFieldMinValidCurrentFl.setText(channel.minValidCurrentFl.get() > 0 ? ("" + channel.minValidCurrentFl.get()) : "");
                            TextFieldMaxValidCurrentFl.setText(channel.maxValidCurrentFl.get() > 0 ? ("" + channel.maxValidCurrentFl.get()) : "");
                        }
                    }
                }
                return 0;
            }
        });

        // Only a switch into SERVICE mode re-runs the autostart check. Other modes leave the
        // server as it is.
        getApplication().registerUpdateHandler("appmode", new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                Log.debug("settings appmode call");
                if (getApplication().appMode.isMode(AccessMode.SERVICE)) {
                    checkAutostartTcpServer();
                }
                return 0;
            }
        });
    }

    /**
     * Turns a combo entry into a timer value: "OFF" (any case) gives 10000, anything else goes
     * through Integer.parseInt. That call throws NumberFormatException on non-numeric text, which
     * the fixed item list avoids.
     */
    private int convertResetTimerValue(String value) {
        if (value.equalsIgnoreCase("OFF")) {
            return 10000;
        }
        return Integer.parseInt(value);
    }

    /**
     * Inverse mapping for display: any value of 10000 or more shows as "OFF". For example, 9999
     * gives "9999" and 10000 gives "OFF".
     */
    private String convertResetTimerValue(int value) {
        if (value >= 10000) {
            return "OFF";
        }
        return Integer.toString(value);
    }

    /**
     * Stores the new intensity in the local AppData first, then sends it as a DISPLAY_INTENSITY
     * parameter with index 0 through the main controller.
     */
    @FXML
    void DisplayIntensityAction(ActionEvent event) {
        // No item is selected until the "update" handler or the user picks one, so nothing is sent
        // before that.
        if (ComboBoxDisplayIntensity.getSelectionModel().getSelectedItem() != null) {
            AppData data = (AppData) getApplication().getHighLevelQueue().getAppData();
            getApplication().log("Display intensity: " + ComboBoxDisplayIntensity.getSelectionModel().getSelectedItem());
            data.device.displayIntensity.set(Integer.parseInt(ComboBoxDisplayIntensity.getSelectionModel().getSelectedItem()));
            ((ContentMainController) getApplication().getMainController()).sendReport(new SetParamOutReport(GetSetParameter.DISPLAY_INTENSITY, 0,
                    Integer.parseInt(ComboBoxDisplayIntensity.getSelectionModel().getSelectedItem())));
        }
    }

    /**
     * Sends the chosen timer as RESET_TIMER with index 0. "OFF" is sent as 10000. Values of 0 or
     * below are neither stored nor sent.
     */
    @FXML
    void ResetTimerAction(ActionEvent event) {
        if (ComboBoxResetTimer.getSelectionModel().getSelectedItem() != null) {
            AppData data = (AppData) getApplication().getHighLevelQueue().getAppData();
            int resetTimerValue = convertResetTimerValue(ComboBoxResetTimer.getSelectionModel().getSelectedItem());
            if (resetTimerValue > 0) {
                getApplication().log("New Reset timer: " + resetTimerValue);
                data.device.resetTimer.set(resetTimerValue);
                ((ContentMainController) getApplication().getMainController()).sendReport(new SetParamOutReport(GetSetParameter.RESET_TIMER, 0, resetTimerValue));
            }
        }
    }

    /**
     * Asks for confirmation first. Only on confirm is the WRITE_DEFAULTS command, with argument
     * array {0}, sent directly through the USB thread rather than the main controller.
     */
    @FXML
    void MenuFactoryResetAction(ActionEvent event) {
        getApplication().showPopupConfirm("Factory Reset will be remove all user parameters,\ncustom pulses and additional features on device!", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                getApplication().getUsbThread().sendOutReport(new CommandOutReport(Command.WRITE_DEFAULTS, new int[]{0}));
                return null;
            }
        }, null);
    }

    /**
     * Both start and stop follow the toggle's current state, so programmatic callers set the
     * toggle and pass a null event. Starting requires the TCP_INTERFACE feature and reverts the
     * toggle when it is missing. After the TCP server, every registered server handler is started
     * or stopped, and null handlers are skipped.
     */
    @FXML
    void TcpServerAction(ActionEvent event) {
        if (ToggleButtonTcpServer.isSelected()) { //Start Server
            AppData data = (AppData) getApplication().getHighLevelQueue().getAppData();
            if (!data.device.isAllowedFeature(Feature.TCP_INTERFACE)) {
                getApplication().showPopupMessage("Feature not available. Please upgrade.");
                ToggleButtonTcpServer.setSelected(false);
                return;
            }

            TcpServerThread tcpServer = getApplication().getTcpServer();
            // An empty port field leaves the server's current port unchanged. The field is read
            // directly here, so an unsaved edit still takes effect on the next start.
            if (TextFieldTCPPort.getText().length() > 0) {
                try {
                    tcpServer.setSocketPort(Format.parseInt(TextFieldTCPPort.getText()));
                } catch (NumberFormatException ex) {
                    // A non-numeric port is only logged, and the server below still starts on its
                    // previous port.
                    Log.debug("NumberFormatException: " + ex.getStackTrace());
                }
            }
            tcpServer.startServer();

            for(String key : getApplication().getServerHandlerKeys()) {
                ServerHandler handler = getApplication().getServerHandler(key);
                if(handler != null) {
                    handler.startServer();
                }
            }
        } else {
            // The stop branch skips the feature check, so turning the server off works even when
            // the feature is not allowed.
            TcpServerThread tcpServer = getApplication().getTcpServer();
            if (tcpServer != null) {
                tcpServer.stopServer();
            }
            for(String key : getApplication().getServerHandlerKeys()) {
                ServerHandler handler = getApplication().getServerHandler(key);
                if(handler != null) {
                    handler.stopServer();
                }
            }
        }
    }

    /**
     * Persists the port text without restarting a running server. Clearing the field removes the
     * property, so init falls back to the default port.
     */
    @FXML
    void TCPPortAction(ActionEvent event) {
        AppData data = (AppData) getApplication().getHighLevelQueue().getAppData();
        if (!data.device.isAllowedFeature(Feature.TCP_INTERFACE)) {
            getApplication().showPopupMessage("Feature not available. Please upgrade.");
            return;
        }

        HighLevelQueueThread hlQueue = getApplication().getHighLevelQueue();
        if (TextFieldTCPPort.getText().length() > 0) {
            hlQueue.setProperty(Const.Properties.tcpPort.name(), TextFieldTCPPort.getText());
        } else {
            hlQueue.removeProperty(Const.Properties.tcpPort.name());
        }
        hlQueue.savePreferences();
    }

    /**
     * The feature is checked only when enabling: unchecking is always accepted.
     */
    @FXML
    void TcpAutoconnectAction(ActionEvent event) {
        if (CheckBoxTcpAutoconnect.isSelected()) {
            AppData data = (AppData) getApplication().getHighLevelQueue().getAppData();
            if (!data.device.isAllowedFeature(Feature.TCP_INTERFACE)) {
                getApplication().showPopupMessage("Feature not available. Please upgrade.");
                CheckBoxTcpAutoconnect.setSelected(false);
                return;
            }
        }

        HighLevelQueueThread hlQueue = getApplication().getHighLevelQueue();
        // Stored as true or removed entirely. A missing property reads as false through the
        // default used in init.
        if (CheckBoxTcpAutoconnect.isSelected()) {
            hlQueue.setBooleanProperty(Const.Properties.tcpAutoconnect.name(), true);
        } else {
            hlQueue.removeProperty(Const.Properties.tcpAutoconnect.name());
        }
        hlQueue.savePreferences();
    }

    @FXML
    void MenuAdvancedSettingsAction(ActionEvent event) {
        // Shows the advanced settings section only while the toggle button is selected.
        toggleNode(VBoxAdvancedSettings, ToggleButtonAdvancedSettings.isSelected());
    }

    /**
     * Checking clears all three ignore settings. Unchecking only sets ignore-all and keeps any
     * ignored SW or FW version, and the init formula keeps the box unchecked either way.
     */
    @FXML
    void AutoUpdateCheckAction(ActionEvent event) {
        QuantiFlashThread hlQueue = (QuantiFlashThread) getApplication().getHighLevelQueue();
        if (CheckBoxAutoUpdateCheck.isSelected()) {
            hlQueue.setIgnoredAllUpdates(false);
            hlQueue.setIgnoredUpdateSWVersion(null);
            hlQueue.setIgnoredUpdateFWVersion(null);
        } else {
            hlQueue.setIgnoredAllUpdates(true);
        }
        hlQueue.savePreferences();
    }

    @FXML
    void UpdateUnstableVersionsAction(ActionEvent event) {
        // Same store-true-or-remove pattern as the autoconnect preference, so an absent property
        // means unstable versions are off.
        HighLevelQueueThread hlQueue = getApplication().getHighLevelQueue();
        if (CheckBoxUpdateUnstableVersions.isSelected()) {
            hlQueue.setBooleanProperty(Const.Properties.updateUnstableVersions.name(), true);
        } else {
            hlQueue.removeProperty(Const.Properties.updateUnstableVersions.name());
        }
        hlQueue.savePreferences();
    }

    @FXML
    void UpdateRepositoryAction(ActionEvent event) {
        // An empty field removes the property, so init later shows an empty repository field.
        HighLevelQueueThread hlQueue = getApplication().getHighLevelQueue();
        if (TextFieldUpdateRepository.getText().length() > 0) {
            hlQueue.setProperty(Const.Properties.updateRepository.name(), TextFieldUpdateRepository.getText());
        } else {
            hlQueue.removeProperty(Const.Properties.updateRepository.name());
        }
        hlQueue.savePreferences();
    }

    /**
     * Sends 255 to activate or 0 to deactivate the calibration table (index 0), only for firmware
     * FW_V1_4 or newer with the feature allowed. Otherwise the checkbox changes without any report
     * being sent.
     */
    @FXML
    void ActiveCalibrationTableAction(ActionEvent event) {
        AppData data = (AppData) getApplication().getHighLevelQueue().getAppData();
        if (data.device.firmware.get().leastwise(Application.FW_V1_4) && data.device.isAllowedFeature(Feature.TOGGLE_CORRECTION_TABLE)) {
            if (CheckBoxActiveCalibrationTable.isSelected()) {
                ((ContentMainController) getApplication().getMainController()).sendReport(new SetParamOutReport(GetSetParameter.CALIB_TABLE_ACTIVE, 0, 255)
                        .setOnError(new CallbackOutReport() {
                            @Override
                            public Integer call(OutReport outReport, InReport inReport) throws Exception {
                                // The error callback posts the popup with Platform.runLater, so it
                                // appears on the JavaFX application thread whichever thread
                                // reports the error.
                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        getApplication().showPopupMessage("Can not activate Calibration Table");
                                    }
                                });
                                return null;
                            }
                        }));
            } else {
                ((ContentMainController) getApplication().getMainController()).sendReport(new SetParamOutReport(GetSetParameter.CALIB_TABLE_ACTIVE, 0, 0));
            }
        }
    }

    /**
     * Requires firmware FW_V1_5 and a confirmation. The visibility of this button depends on the
     * OFFSET_CORRECTION capability, not on firmware.
     */
    @FXML
    void MenuResetUserOffsetsAction(ActionEvent event) {
        QuantiFlashThread quantiFlashQueue = (QuantiFlashThread) getApplication().getHighLevelQueue();
        if (quantiFlashQueue.getAppData().device.firmware.get().leastwise(Application.FW_V1_5)) {
            getApplication().showPopupConfirm("Reset will be remove all user offset corrections on device!", new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    USBThread usbThread = getApplication().getUsbThread();
                    // The offset delta is reset first and WRITE_FLASH follows, so the reset values
                    // are what gets written to flash.
                    usbThread.sendOutReport(new SetParamOutReport(GetSetParameter.USER_PULSE_OFFSET_DELTA, 0x01000000, 0));
                    usbThread.sendOutReport(new CommandOutReport(Command.WRITE_FLASH, null));
                    return null;
                }
            }, null);
        }
    }

    /**
     * Sets the minimum for the currently active channel. Text is parsed with Format.parseInt, and
     * invalid text shows a popup and sends nothing.
     */
    @FXML
    void MinValidCurrentFlAction(ActionEvent event) {
        AppData data = (AppData) getApplication().getHighLevelQueue().getAppData();
        if (data.device.firmware.get().leastwise(Application.FW_V1_5)
                && data.device.isAllowedFeature(Feature.SET_CURRENT_FL_RANGE)
                && TextFieldMinValidCurrentFl.getText().length() > 0) {
            int minValue;
            try {
                minValue = Format.parseInt(TextFieldMinValidCurrentFl.getText());
            } catch (NumberFormatException ex) {
                getApplication().showPopupMessage("Invalid min valid current fl");
                return;
            }
            ContentMainController mainController = ((ContentMainController) getApplication().getMainController());
            mainController.sendReport(new SetParamOutReport(GetSetParameter.MIN_VALID_CURRENT_FL, data.device.activeChannel.get(), minValue)
                    .setOnError(new CallbackOutReport() {
                        @Override
                        public Integer call(OutReport outReport, InReport inReport) throws Exception {
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    getApplication().showPopupMessage("Can not set min valid current fl");
                                }
                            });
                            return null;
                        }
                    }));
            // A Get report for the same parameter and channel follows the Set, requesting the
            // value back from the device.
            mainController.sendReport(new GetParamOutReport(GetSetParameter.MIN_VALID_CURRENT_FL, data.device.activeChannel.get()));
        }
    }

    /**
     * Mirrors MinValidCurrentFlAction for the maximum. Both send Set then Get for the active
     * channel, with an error popup posted through Platform.runLater.
     */
    @FXML
    void MaxValidCurrentFlAction(ActionEvent event) {
        AppData data = (AppData) getApplication().getHighLevelQueue().getAppData();
        if (data.device.firmware.get().leastwise(Application.FW_V1_5)
                && data.device.isAllowedFeature(Feature.SET_CURRENT_FL_RANGE)
                && TextFieldMaxValidCurrentFl.getText().length() > 0) {
            int maxValue;
            try {
                maxValue = Format.parseInt(TextFieldMaxValidCurrentFl.getText());
            } catch (NumberFormatException ex) {
                getApplication().showPopupMessage("Invalid max valid current fl");
                return;
            }
            ContentMainController mainController = ((ContentMainController) getApplication().getMainController());
            mainController.sendReport(new SetParamOutReport(GetSetParameter.MAX_VALID_CURRENT_FL, data.device.activeChannel.get(), maxValue)
                    .setOnError(new CallbackOutReport() {
                        @Override
                        public Integer call(OutReport outReport, InReport inReport) throws Exception {
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    getApplication().showPopupMessage("Can not set max valid current fl");
                                }
                            });
                            return null;
                        }
                    }));
            mainController.sendReport(new GetParamOutReport(GetSetParameter.MAX_VALID_CURRENT_FL, data.device.activeChannel.get()));
        }
    }

    /**
     * Starts the server only when it is not already toggled on, autoconnect is checked and
     * TCP_INTERFACE is allowed. It is called from init, from the "connect" handler for APPLICATION
     * and from the "appmode" handler in SERVICE mode. Setting the toggle before calling
     * TcpServerAction makes that action take its start branch.
     */
    @FXML
    public void checkAutostartTcpServer() {
        QuantiFlashThread hlQueue = (QuantiFlashThread) getApplication().getHighLevelQueue();
        if (!ToggleButtonTcpServer.isSelected()
                && CheckBoxTcpAutoconnect.isSelected()
                && hlQueue.getAppData().device.isAllowedFeature(Feature.TCP_INTERFACE)) {
            ToggleButtonTcpServer.setSelected(true);
            TcpServerAction(null);
        }
    }

    /**
     * Runs only for firmware FW_V2_5 or newer, the same level that makes the button visible.
     */
    @FXML
    void MenuRunSelfTests(ActionEvent event) {
        QuantiFlashThread hlQueue = (QuantiFlashThread) getApplication().getHighLevelQueue();
        if (hlQueue.getAppData().device.firmware.get().leastwise(Application.FW_V2_5)) {
            hlQueue.runSelfTests(false, false, new Callback<Map<Integer, Boolean>, Boolean>() {
                @Override
                public Boolean call(Map<Integer, Boolean> results) {
                    // Counts entries whose result is false. For example, {0:true, 1:false,
                    // 2:false} gives 2 and the message "failed on 2 channels". An empty map shows
                    // the success message. The AtomicInteger keeps the count usable inside the
                    // anonymous Runnable.
                    AtomicInteger errorChannels = new AtomicInteger(0);
                    for (Boolean r : results.values()) {
                        if (!r) {
                            errorChannels.incrementAndGet();
                        }
                    }

                    if (errorChannels.get() > 0) {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                getApplication().showPopupMessage("Self-Test failed on " + errorChannels.get() + " channels!");
                            }
                        });
                    } else {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                getApplication().showPopupMessage("Self-Test successful.");
                            }
                        });
                    }
                    return true;
                }
            });
        }
    }
}
