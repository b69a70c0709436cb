/*
 * Service-menu controller that shows device, channel, pulse and calibration data from the shared
 * AppData model in JavaFX controls, and turns user edits into HID parameter set and get requests.
 * init registers two named update handlers with the application. The "connect" handler clears or
 * hides device-dependent controls. The "update" handler compares its stored millisecond stamps
 * with the model's last-update stamps, so each group of controls is redrawn only after its data
 * changed. Edit handlers parse a text field, write the value into the matching model property and
 * then send it through the Connector or the USB thread, usually followed by a get request so the
 * device's reply flows back into the model. Per-LED values come in dark, medium and bright
 * triples, and only the triple of the active LED mode is editable; longer request batches set
 * busySoftware and clear it from the callback of their last request.
 */
package de.talvatia.quantiflash;

import de.talvatia.application.Log;
import de.talvatia.common.Format;
import de.talvatia.gui.fx.MenuController;
import de.talvatia.gui.fx.elements.ListSelector;
import de.talvatia.hid.CallbackOutReport;
import de.talvatia.hid.InReport;
import de.talvatia.hid.OutReport;
import de.talvatia.quantiflash.hid.Command;
import de.talvatia.quantiflash.hid.CommandOutReport;
import de.talvatia.quantiflash.hid.GetParamOutReport;
import de.talvatia.quantiflash.hid.GetSetParameter;
import de.talvatia.quantiflash.hid.SetParamOutReport;
import de.talvatia.quantiflash.model.AppData;
import de.talvatia.quantiflash.model.CalibrationLedAutoParam;
import de.talvatia.quantiflash.model.Capability;
import de.talvatia.quantiflash.model.ChannelBaseData;
import de.talvatia.quantiflash.model.ChannelSettings;
import de.talvatia.quantiflash.model.ColorCalibration;
import de.talvatia.quantiflash.model.DeviceData;
import de.talvatia.quantiflash.model.LEDControl;
import de.talvatia.quantiflash.model.LEDMode;
import de.talvatia.quantiflash.model.PulseSettings;
import de.talvatia.security.license.AuthCalibration;
import de.talvatia.security.license.Authentication;
import de.talvatia.security.license.Device;
import de.talvatia.security.license.License;
import de.talvatia.security.license.LicenseHandler;
import de.talvatia.security.license.Option;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.IntegerProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.Callback;

import javax.xml.bind.DatatypeConverter;

public class MenuServiceController extends MenuController {
    /**
     * Holds pulse shape names in the order of their index in AppData. A selected index is mapped
     * to a device slot with getPulseShapeSlotByIdx before it is sent, and a reported slot is
     * mapped back with getPulseShapeIdxBySlot.
     */
    @FXML
    protected ComboBox<String> ComboBoxPulseShape;
    /**
     * Is selected when the active pulse shape slot is negative. MenuServicePulseAction sends slot
     * -1 when it is pressed and restores the previous combo index when it is released.
     */
    @FXML
    protected ToggleButton ToggleButtonServicePulse;

    /**
     * The Automatic and Manual buttons follow the pulse settings' ledControl. The update handler
     * selects the matching button and calls its action when that button was not yet selected.
     */
    @FXML
    protected ToggleButton ToggleButtonAutomatic;
    @FXML
    protected ToggleButton ToggleButtonManual;
    @FXML
    private ToggleGroup ToggleGroupLEDControl;

    /**
     * Shown in automatic mode and hidden in manual mode, while VBoxIntensityManual behaves the
     * other way round; AutomaticAction and ManualAction switch the pair.
     */
    @FXML
    private VBox VBoxIntensityAutomatic;
    /**
     * Offers either the linear or the dB intensity list of AppData, chosen by
     * pulseIntensityModeLinear. The entry OFF stands for 0 in linear mode and for negative
     * infinity in dB mode.
     */
    @FXML
    protected ComboBox<String> ComboBoxIntensity;
    @FXML
    protected RadioButton RadioButtonIntensityDB;
    @FXML
    protected RadioButton RadioButtonIntensityLinear;
    @FXML
    protected ToggleGroup IntensityMode;

    @FXML
    private VBox VBoxIntensityManual;

    @FXML
    protected Label LabelLEDMode;
    /**
     * Holds the dark, medium and bright LED mode buttons. In automatic mode the group is disabled
     * and all three buttons are deselected.
     */
    @FXML
    protected HBox GroupLEDMode;
    @FXML
    private ToggleButton ToggleButtonDark;
    @FXML
    private ToggleButton ToggleButtonMedium;
    @FXML
    private ToggleButton ToggleButtonBright;

    @FXML
    private ToggleGroup ToggleGroupLED;

    @FXML
    private ScrollPane ScrollPaneLEDParams;
    @FXML
    private VBox VBoxLEDParams;

    /**
     * Shown by the update handler for firmware 1.5 or later, and hidden again on every connect
     * event.
     */
    @FXML
    protected Button ButtonOffsetCorrection;
    @FXML
    protected TextField TextFieldPulseOffsetDark;
    @FXML
    protected TextField TextFieldPulseOffsetMedium;
    @FXML
    protected TextField TextFieldPulseOffsetBright;

    /**
     * Shown for firmware 1.4 or later. Its label shows the min-max digit range of the active LED
     * mode.
     */
    @FXML
    protected HBox HBoxMinMaxALC;
    @FXML
    protected Label LabelMinMaxALC;
    @FXML
    protected TextField TextFieldIntensityALCDark;
    @FXML
    protected TextField TextFieldIntensityALCMedium;
    @FXML
    protected TextField TextFieldIntensityALCBright;

    /**
     * Shown only below firmware 2.1, while VBoxAutoParams2 is shown only from 2.1 on. After any
     * device update, exactly one of the two boxes is visible.
     */
    @FXML
    private VBox VBoxAutoParams1;
    @FXML
    protected TextField TextFieldSlopeDark;
    @FXML
    protected TextField TextFieldSlopeMedium;
    @FXML
    protected TextField TextFieldSlopeBright;

    @FXML
    protected TextField TextFieldMaxDigitDark;
    @FXML
    protected TextField TextFieldMaxDigitMedium;
    @FXML
    protected TextField TextFieldMaxDigitBright;

    @FXML
    protected TextField TextFieldMaxVoltageDark;
    @FXML
    protected TextField TextFieldMaxVoltageMedium;
    @FXML
    protected TextField TextFieldMaxVoltageBright;

    @FXML
    protected TextField TextFieldFeedbackPotiDark;
    @FXML
    protected TextField TextFieldFeedbackPotiMedium;
    @FXML
    protected TextField TextFieldFeedbackPotiBright;

    @FXML
    protected TextField TextFieldPhotodiodePotiDark;
    @FXML
    protected TextField TextFieldPhotodiodePotiMedium;
    @FXML
    protected TextField TextFieldPhotodiodePotiBright;

    @FXML
    private VBox VBoxAutoParams2;
    @FXML
    private TextField TextFieldAutoParamA0Dark;
    @FXML
    private TextField TextFieldAutoParamA0Medium;
    @FXML
    private TextField TextFieldAutoParamA0Bright;

    @FXML
    private TextField TextFieldAutoParamA1Dark;
    @FXML
    private TextField TextFieldAutoParamA1Medium;
    @FXML
    private TextField TextFieldAutoParamA1Bright;

    @FXML
    private TextField TextFieldAutoParamA2Dark;
    @FXML
    private TextField TextFieldAutoParamA2Medium;
    @FXML
    private TextField TextFieldAutoParamA2Bright;

    /**
     * Shown only when the device reports the TRIGGER_OPTICAL capability, and hidden on disconnect.
     */
    @FXML
    protected VBox VBoxTriggerIntensity;
    @FXML
    protected TextField TextFieldIntensityTrigger;
    @FXML
    protected TextField TextFieldTriggerOffset;
    @FXML
    protected CheckBox CheckBoxTriggerAnalog;

    /**
     * Shown from firmware 2.1 on. Its date and time fields use the default-locale DateFormat both
     * for display and for parsing in CalibrationDatetimeAction, so typed input must match the
     * format the fields were filled with.
     */
    @FXML
    private VBox VBoxCalibDateTime;
    @FXML
    private TextField TextFieldCalDate;
    @FXML
    private TextField TextFieldCalTime;

    /**
     * Holds the channel chooser, the availability check box and the name field. It is hidden on
     * every connect event and shown again once a multi-channel device has loaded a non-empty
     * channel list.
     */
    @FXML
    private VBox VBoxChannel;
    @FXML
    private ComboBox<ChannelBaseData> ComboBoxChannel;
    @FXML
    private CheckBox CheckBoxChannelAvailable;
    @FXML
    private TextField TextFieldChannelName;

    @FXML
    private Label LabelChannelsEnable;
    /**
     * Lists all channels by wavelength with the enabled ones selected. Its exclusive mode marks
     * one item as the only active channel, mirroring the device's exclusiveChannelMode.
     */
    @FXML
    private ListSelector<ChannelBaseData> ListSelectorChannelsEnable;

    /**
     * Shown only for firmware 2.5 or later; MenuRunChannelSelfTests checks the same version again
     * before it runs.
     */
    @FXML
    private Button ButtonRunChannelSelfTests;


    /**
     * Millisecond stamps of the model updates already shown. Each group in the update handler
     * compares its stamp with the model's getLastUpdateMillisec and redraws only when the model is
     * newer. The start value 0 forces the first refresh as soon as the model has a positive stamp.
     */
    private long lastDeviceUpdateMillisec = 0;
    private long lastChannelsUpdateMillisec = 0;
    private long lastUpdateMillisec = 0;
    /**
     * Kept apart because the color calibration has its own update stamp; lastUpdateMillisec covers
     * the pulse and channel settings together.
     */
    private long lastUpdateCalibMillisec = 0;
    /**
     * Combo index remembered when the service pulse is switched on, and reselected when it is
     * switched off.
     */
    private int lastSelectedPulse = 0;

    /**
     * Bit mask of enabled channels last pushed into ListSelectorChannelsEnable. It is reset to 0
     * when the list is rebuilt, so the next device update applies the selection again, unless the
     * device mask is itself 0.
     */
    private int viewedEnabledChannels = 0;


    /**
     * Clears the device-dependent controls only when the USB device reports that it is not
     * connected. When it is connected, nothing changes here and the update handler fills the
     * controls.
     */
    protected void updateConnectStatus() {
        if (!getApplication().getUsbThread().getDevice().isConnected()) {
            ComboBoxPulseShape.getItems().clear();
            ComboBoxChannel.getItems().clear();
            CheckBoxChannelAvailable.setSelected(false);
            TextFieldChannelName.clear();
            toggleNode(VBoxTriggerIntensity, false);
            toggleNode(LabelChannelsEnable, false);
            toggleNode(ListSelectorChannelsEnable, false);
            ListSelectorChannelsEnable.clear();
        }
    }

    /**
     * Replaces the intensity combo items with the linear or the dB list, according to the active
     * pulse settings.
     */
    private void refreshIntensityList() {
        AppData appData = (AppData) getApplication().getHighLevelQueue().getAppData();
        if (appData.getActivePulseSettings().pulseIntensityModeLinear.get()) {
            ComboBoxIntensity.getItems().clear();
            ComboBoxIntensity.getItems().addAll(appData.getIntensitiesLinear());
        } else {
            ComboBoxIntensity.getItems().clear();
            ComboBoxIntensity.getItems().addAll(appData.getIntensitiesLog());
        }
    }


    /**
     * Calls super.init first, then sets the initial visibility, the intensity cell factory and the
     * two named update handlers. The application calls these handlers later by name.
     */
    @Override
    public void init() {
        super.init();


        // The channel enable list stays hidden until a multi-channel device has loaded its
        // channels.
        toggleNode(LabelChannelsEnable, false);
        toggleNode(ListSelectorChannelsEnable, false);

        // The cell factory right-aligns intensity values and gives the popup list a minimum height
        // of 300. Cells with a null item are left as super.updateItem set them.
        ComboBoxIntensity.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
            @Override public ListCell<String> call(ListView<String> l) {
                return new ListCell<String>() {
                    @Override public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        getListView().setMinHeight(300);
                        if (item != null) {
                            setText(item.toString());
                            setAlignment(Pos.CENTER_RIGHT);
                        }
                    }
                } ;
            }
        });
        // Fills the list once at start-up from the model's current intensity mode. The update
        // handler refills it if it is still empty when the channels load.
        refreshIntensityList();

        // Applies the disconnected state at start, in case no device is attached yet.
        updateConnectStatus();
        // On each connect-status event, clears the controls if the device is disconnected. In
        // either case it hides the offset correction button, the channel box and the self-test
        // button. The update handler shows them again according to the firmware version and
        // channel data it reads.
        getApplication().registerUpdateHandler("connect", new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                updateConnectStatus();
                toggleNode(ButtonOffsetCorrection, false);
                toggleNode(VBoxChannel, false);
                toggleNode(ButtonRunChannelSelfTests, false);
                return 0;
            }
        });

        // Central refresh callback. In order, it syncs the pulse shape list, the channel lists,
        // the device-level controls, the calibration auto parameters and finally the per-LED
        // fields, each guarded by its own stamp. It returns 0 on every path.
        getApplication().registerUpdateHandler("update", new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                AppData appData = (AppData) getApplication().getHighLevelQueue().getAppData();
                PulseSettings activePulseSettings = appData.getActivePulseSettings();
                ChannelSettings activeChannelSettings = appData.getActiveChannelSettings();
                ColorCalibration activeColorCalibration = appData.getActiveColorCalibration();
                Log.debug("service update call: " + appData.pulseShapes.size() + ", " + ComboBoxPulseShape.getItems().size() + ", " + activePulseSettings.activePulseShape.get());
                // When the model holds more shapes than the combo, existing entries are renamed in
                // place and the rest are appended. For example, 2 items and 5 shapes overwrite
                // indices 0 and 1 and add indices 2 to 4.
                if (appData.pulseShapes.size() > ComboBoxPulseShape.getItems().size()) {
                    for (int i = 0; i < appData.pulseShapes.size(); i++) {
                        if (i < ComboBoxPulseShape.getItems().size()) {
                            ComboBoxPulseShape.getItems().set(i, appData.getPulseShapeByIdx(i).name);
                        } else {
                            ComboBoxPulseShape.getItems().add(appData.getPulseShapeByIdx(i).name);
                        }
                    }
                } else if (appData.loadPulseShapesCompleted() && appData.pulseShapes.size() < ComboBoxPulseShape.getItems().size()) {
                    // Read before the list is cleared, so the slot can be put back afterwards.
                    // After the clear every index takes the add branch, so 5 items and 3 loaded
                    // shapes end as exactly 3 items.
                    int savedShape = activePulseSettings.activePulseShape.get();
                    ComboBoxPulseShape.getItems().clear();
                    for (int i = 0; i < appData.pulseShapes.size(); i++) {
                        if (i < ComboBoxPulseShape.getItems().size()) {
                            ComboBoxPulseShape.getItems().set(i, appData.getPulseShapeByIdx(i).name);
                        } else {
                            ComboBoxPulseShape.getItems().add(appData.getPulseShapeByIdx(i).name);
                        }
                    }
                    // The saved shape is kept when it is not above maxPulseShapeSlot. Otherwise
                    // the active shape is set to maxPulseShapeSlot and sent to a device in
                    // application mode (a bootloader does not know the parameter).
                    if (savedShape <= appData.maxPulseShapeSlot)
                        activePulseSettings.activePulseShape.set(savedShape);
                    else if (appData.device.connected.get()) {
                        getApplication().log("Reset Pulse shape: " + appData.maxPulseShapeSlot);
                        setParameter(GetSetParameter.ACTIVE_PULSE_SHAPE, activePulseSettings.activePulseShape, appData.maxPulseShapeSlot);
                    }
                }
                // Only when loading is complete and the map contains the active slot; otherwise
                // the combo is left as it is. The combo is moved only when the slot of its
                // selected index differs from the active slot, so it is not reselected on every
                // call.
                if (appData.loadPulseShapesCompleted() && appData.pulseShapes.containsKey((byte)activePulseSettings.activePulseShape.get())) {
                    if (!activePulseSettings.activePulseShape.getValue().equals(appData.getPulseShapeSlotByIdx(ComboBoxPulseShape.getSelectionModel().getSelectedIndex()))) {
                        ComboBoxPulseShape.getSelectionModel().select(appData.getPulseShapeIdxBySlot((byte)activePulseSettings.activePulseShape.get()));
                        // Selected for a negative slot, which is the value MenuServicePulseAction
                        // sends for the service pulse.
                        ToggleButtonServicePulse.setSelected(activePulseSettings.activePulseShape.get() < 0);
                    }
                }

                // Runs once per new channel-list stamp, and only after the channel list reports
                // that it is loaded.
                if (lastChannelsUpdateMillisec < appData.device.channels.getLastUpdateMillisec()
                        && appData.device.channels.isLoaded()) {
                    Log.debug("service refresh channels call");
                    lastChannelsUpdateMillisec = appData.device.channels.getLastUpdateMillisec();

                    // Fills the intensity list if it was still empty from start-up.
                    if (ComboBoxIntensity.getItems().isEmpty())
                        refreshIntensityList();

                    // The channel combo and the enable list are rebuilt only for a multi-channel
                    // device with more than one entry in maxAvailableChannels.
                    if (appData.device.isMultiChannelDevice() && appData.device.maxAvailableChannels.get().size() > 1) {

                        // Items are replaced in wavelength order and the active channel is
                        // reselected. The box is shown only if at least one channel exists.
                        ComboBoxChannel.getItems().clear();
                        ComboBoxChannel.getItems().addAll(appData.device.channels.channelListByWavelength.get().values());
                        ComboBoxChannel.getSelectionModel().select(appData.getActiveChannelSettings().baseData);
                        toggleNode(VBoxChannel, !ComboBoxChannel.getItems().isEmpty());

                        // The enable list is rebuilt from scratch. A channel is preselected only
                        // when it is both available and enabled on the device.
                        ListSelectorChannelsEnable.clear();
                        viewedEnabledChannels = 0;
                        ListSelectorChannelsEnable.addItems(appData.device.channels.channelListByWavelength.get().values());
                        for (ChannelBaseData channel : appData.device.channels.channelListByWavelength.get().values()) {
                            if (appData.device.isAvailableChannel(channel.channelNo)
                                    && appData.device.isEnabledChannel(channel.channelNo)) {
                                ListSelectorChannelsEnable.addSelected(channel);
                            }
                        }
                        toggleNode(LabelChannelsEnable, !ListSelectorChannelsEnable.isEmpty());
                        toggleNode(ListSelectorChannelsEnable, !ListSelectorChannelsEnable.isEmpty());
                    }
                }

                // Device-level controls are refreshed once per new device stamp. Most of them are
                // gated on the firmware version through leastwise, or on capability flags.
                if (lastDeviceUpdateMillisec < appData.device.getLastUpdateMillisec()) {
                    lastDeviceUpdateMillisec = appData.device.getLastUpdateMillisec();
                    // The min-max ALC box appears from firmware 1.4 and offset correction from
                    // 1.5. The two auto-parameter boxes switch at 2.1.
                    toggleNode(HBoxMinMaxALC, appData.device.firmware.get().leastwise(Application.FW_V1_4));
                    toggleNode(ButtonOffsetCorrection, appData.device.firmware.get().leastwise(Application.FW_V1_5));
                    toggleNode(VBoxAutoParams1, !appData.device.firmware.get().leastwise(Application.FW_V2_1));
                    toggleNode(VBoxAutoParams2, appData.device.firmware.get().leastwise(Application.FW_V2_1));

                    // The check box appears only with the TRIGGER_ANALOG capability, and then
                    // shows whether the device trigger output is Analog.
                    toggleNode(CheckBoxTriggerAnalog, appData.device.hasCapability(Capability.TRIGGER_ANALOG));
                    if (appData.device.hasCapability(Capability.TRIGGER_ANALOG)) {
                        boolean analog = appData.device.triggerOutput.get().equals(DeviceData.TriggerOutput.Analog);
                        CheckBoxTriggerAnalog.setSelected(analog);
                    }

                    toggleNode(VBoxCalibDateTime, appData.device.firmware.get().leastwise(Application.FW_V2_1));
                    if (appData.device.firmware.get().leastwise(Application.FW_V2_1)) {
                        // A stamp of 0 or less means no calibration time is set, and the fields
                        // keep their previous text.
                        if (appData.device.calibrationDateTime.get().getTime() > 0L) {
                            DateFormat dateFormat = DateFormat.getDateInstance();
                            DateFormat timeFormat = DateFormat.getTimeInstance();
                            updateTextField(TextFieldCalDate, dateFormat.format(appData.device.calibrationDateTime.get()));
                            updateTextField(TextFieldCalTime, timeFormat.format(appData.device.calibrationDateTime.get()));
                        }
                    }

                    // For multi-channel devices, the combo, the availability check box and the
                    // name field are brought in line with the active channel.
                    if (appData.device.isMultiChannelDevice()) {
                        if (ComboBoxChannel.getSelectionModel().isEmpty()
                                || !ComboBoxChannel.getValue().equals(appData.getActiveChannelSettings().baseData)) {
                            // If the active channel is not among the combo items, the selection is
                            // cleared rather than left on another channel.
                            if (ComboBoxChannel.getItems().contains(appData.getActiveChannelSettings().baseData))
                                ComboBoxChannel.getSelectionModel().select(appData.getActiveChannelSettings().baseData);
                            else
                                ComboBoxChannel.getSelectionModel().clearSelection();

                        }
                        // Written only when the values differ, so no redundant property change
                        // fires.
                        if (CheckBoxChannelAvailable.isSelected() != appData.isAvailableChannel(appData.device.activeChannel.get())) {
                            CheckBoxChannelAvailable.setSelected(appData.isAvailableChannel(appData.device.activeChannel.get()));
                        }
                        // The name is overwritten only when the field is not focused or is empty,
                        // and only when it differs. Text the user is typing is therefore not
                        // replaced.
                        if ((!TextFieldChannelName.isFocused() || TextFieldChannelName.getText().isEmpty()) && !TextFieldChannelName.getText().equals(appData.getActiveChannelSettings().getName())) {
                            TextFieldChannelName.setText(appData.getActiveChannelSettings().getName());
                        }
                        // Builds a mask comparable to viewedEnabledChannels. In exclusive mode
                        // only the exclusive channel's bit is set, for example channel 3 gives 1
                        // << 3 = 8; otherwise the enabled-channel bit set is used.
                        int enChannels = (appData.device.exclusiveChannelMode.get()
                                ? 1 << appData.device.exclusiveChannel.get()
                                : appData.device.enabledChannels.getBitSet());
                        // The list is updated only when the mask changed, so user selections are
                        // not overwritten on every device update.
                        if (viewedEnabledChannels != enChannels) {
                            viewedEnabledChannels = enChannels;
                            if (appData.device.exclusiveChannelMode.get()) {
                                // Exclusive mode marks a single item. Otherwise the exclusive mark
                                // is removed, and every enabled channel number is mapped to its
                                // channel settings' base data and selected.
                                ListSelectorChannelsEnable.setExclusiveItem(appData.getChannelSettings(appData.device.exclusiveChannel.get()).baseData);
                            } else {
                                ListSelectorChannelsEnable.unsetExclusiveItem();
                                List<Integer> chList = appData.device.enabledChannels.get();
                                List<ChannelBaseData> selectedCh = new ArrayList<>();
                                for (Integer num : chList) {
                                    selectedCh.add(appData.getChannelSettings(num).baseData);
                                }
                                ListSelectorChannelsEnable.setSelected(selectedCh);
                            }

                        }
                    }

                    toggleNode(ButtonRunChannelSelfTests, appData.device.firmware.get().leastwise(Application.FW_V2_5));
                    toggleNode(VBoxTriggerIntensity, appData.device.hasCapability(Capability.TRIGGER_OPTICAL));
                }

                // Must run before the next block, which advances lastUpdateMillisec. In this
                // order, a change of pulse or channel settings also refreshes A0 to A2, while this
                // block itself advances only the calibration stamp.
                if (lastUpdateMillisec < activePulseSettings.getLastUpdateMillisec()
                        || lastUpdateMillisec < activeChannelSettings.getLastUpdateMillisec()
                        || lastUpdateCalibMillisec < activeColorCalibration.getLastUpdateMillisec()) {
                    lastUpdateCalibMillisec = activeColorCalibration.getLastUpdateMillisec();

                    // Only the fields of the active LED mode are written, and OFF matches no case.
                    // NaN values leave a field as it is. Values use scientific notation with a dot
                    // separator, so 0.00012 becomes 1.200E-4.
                    CalibrationLedAutoParam autoParam = activeColorCalibration.getAutoParam(activeChannelSettings.ledMode.get());
                    switch (activeChannelSettings.ledMode.get()) {
                        case DARK:
                            if (!Float.isNaN(autoParam.a0.get()))
                                updateTextField(TextFieldAutoParamA0Dark, new DecimalFormat("0.000E0", new DecimalFormatSymbols(Locale.US)).format(autoParam.a0.get()));
                            if (!Float.isNaN(autoParam.a1.get()))
                                updateTextField(TextFieldAutoParamA1Dark, new DecimalFormat("0.000E0", new DecimalFormatSymbols(Locale.US)).format(autoParam.a1.get()));
                            if (!Float.isNaN(autoParam.a2.get()))
                                updateTextField(TextFieldAutoParamA2Dark, new DecimalFormat("0.000E0", new DecimalFormatSymbols(Locale.US)).format(autoParam.a2.get()));
                            break;
                        case MEDIUM:
                            if (!Float.isNaN(autoParam.a0.get()))
                                updateTextField(TextFieldAutoParamA0Medium, new DecimalFormat("0.000E0", new DecimalFormatSymbols(Locale.US)).format(autoParam.a0.get()));
                            if (!Float.isNaN(autoParam.a1.get()))
                                updateTextField(TextFieldAutoParamA1Medium, new DecimalFormat("0.000E0", new DecimalFormatSymbols(Locale.US)).format(autoParam.a1.get()));
                            if (!Float.isNaN(autoParam.a2.get()))
                                updateTextField(TextFieldAutoParamA2Medium, new DecimalFormat("0.000E0", new DecimalFormatSymbols(Locale.US)).format(autoParam.a2.get()));
                            break;
                        case BRIGHT:
                            if (!Float.isNaN(autoParam.a0.get()))
                                updateTextField(TextFieldAutoParamA0Bright, new DecimalFormat("0.000E0", new DecimalFormatSymbols(Locale.US)).format(autoParam.a0.get()));
                            if (!Float.isNaN(autoParam.a1.get()))
                                updateTextField(TextFieldAutoParamA1Bright, new DecimalFormat("0.000E0", new DecimalFormatSymbols(Locale.US)).format(autoParam.a1.get()));
                            if (!Float.isNaN(autoParam.a2.get()))
                                updateTextField(TextFieldAutoParamA2Bright, new DecimalFormat("0.000E0", new DecimalFormatSymbols(Locale.US)).format(autoParam.a2.get()));
                            break;
                    }

                }
                // Stores the newer of the two stamps, so both settings objects count as shown
                // after this block.
                if (lastUpdateMillisec < activePulseSettings.getLastUpdateMillisec() ||
                   lastUpdateMillisec < activeChannelSettings.getLastUpdateMillisec()) {
                        lastUpdateMillisec = Math.max(activePulseSettings.getLastUpdateMillisec(),
                                                      activeChannelSettings.getLastUpdateMillisec());

                    // Manual control disables the automatic intensity controls. ManualAction runs
                    // with a null event only when the toggle was not yet selected, so its device
                    // requests are sent once per switch and not on every update.
                    if (activePulseSettings.ledControl.get().equals(LEDControl.MANUALLY)) {
                        if (!ToggleButtonManual.isSelected()) {
                            ToggleButtonManual.selectedProperty().setValue(true);
                            ManualAction(null);
                        }
                        ComboBoxIntensity.setDisable(true);
                        RadioButtonIntensityDB.setDisable(true);
                        RadioButtonIntensityLinear.setDisable(true);
                    } else if (activePulseSettings.ledControl.get().equals(LEDControl.AUTOMATIC)) {
                        if (!ToggleButtonAutomatic.isSelected()) {
                            ToggleButtonAutomatic.selectedProperty().setValue(true);
                            AutomaticAction(null);
                        }
                        // In automatic mode the combo shows the value in the current scale. A
                        // linear 0 or a dB value of negative infinity is shown as OFF, which
                        // IntensityAction maps back to the same value.
                        ComboBoxIntensity.setDisable(false);
                        RadioButtonIntensityDB.setDisable(false);
                        RadioButtonIntensityLinear.setDisable(false);

                        if (activePulseSettings.pulseIntensityModeLinear.get()) {
                            RadioButtonIntensityLinear.setSelected(true);
                            if(activePulseSettings.pulseIntensityLinear.get() == 0f){
                                ComboBoxIntensity.setValue("OFF");
                            } else if (appData.device.firmware.get().leastwise(Application.FW_V2_1)) {
                                // Linear values pass 3 as the second Format.formatFloat argument
                                // for firmware 2.1 or later and 2 otherwise; dB values pass 1.
                                ComboBoxIntensity.setValue(Format.formatFloat(activePulseSettings.pulseIntensityLinear.get(), 3));
                            } else {
                                ComboBoxIntensity.setValue(Format.formatFloat(activePulseSettings.pulseIntensityLinear.get(), 2));
                            }
                        } else {
                            RadioButtonIntensityDB.setSelected(true);
                            if(activePulseSettings.pulseIntensityLog.get() == Float.NEGATIVE_INFINITY){
                                ComboBoxIntensity.setValue("OFF");
                            } else {
                                ComboBoxIntensity.setValue(Format.formatFloat(activePulseSettings.pulseIntensityLog.get(), 1));
                            }
                        }
                    }

                    // Each per-LED field of the active mode is written only when its value is in
                    // range. The digit must be 0 or more and the other values above 0, so zero or
                    // negative values leave the previous text.
                    ChannelSettings.LedParam param = activeChannelSettings.getActiveLedParams();
                    CalibrationLedAutoParam autoParam = activeColorCalibration.getAutoParam(activeChannelSettings.ledMode.get());
                    switch (activeChannelSettings.ledMode.get()) {
                        case DARK:
                            // If the button is not selected, for example after DarkAction cleared
                            // it, it is selected here and the field enable states are checked
                            // again.
                            if (!ToggleButtonDark.isSelected()) {
                                ToggleButtonDark.selectedProperty().setValue(true);
                                checkLEDModeFields();
                            }
                            if (param.digit.get() >= 0) {
                                updateTextField(TextFieldIntensityALCDark, "" + param.digit.get());
                            }
                            if (param.offset.get() > 0) {
                                updateTextField(TextFieldPulseOffsetDark, "" + param.offset.get());
                            }
                            // The slope uses setText instead of updateTextField, with the same
                            // scientific format as A0 to A2.
                            if (autoParam.slope.get() > 0) {
                                DecimalFormat fmt = new DecimalFormat("0.000E0", new DecimalFormatSymbols(Locale.US));
                                TextFieldSlopeDark.setText(fmt.format(autoParam.slope.get()));
                            }
                            if (autoParam.maxDigit.get() > 0) {
                                updateTextField(TextFieldMaxDigitDark, "" + autoParam.maxDigit.get());
                            }
                            if (autoParam.maxVoltage.get() > 0) {
                                updateTextField(TextFieldMaxVoltageDark, "" + autoParam.maxVoltage.get());
                            }
                            if (param.photodiodePoti.get() > 0) {
                                updateTextField(TextFieldPhotodiodePotiDark, "" + param.photodiodePoti.get());
                            }
                            if (param.feedbackPoti.get() > 0) {
                                updateTextField(TextFieldFeedbackPotiDark, "" + param.feedbackPoti.get());
                            }
                            // The min-max label is left-aligned for dark, centered for medium and
                            // right-aligned for bright. A min of 100 and a max of 4000 show as
                            // "100-4000". The label is emptied unless max is positive and min is
                            // not negative.
                            LabelMinMaxALC.setAlignment(Pos.CENTER_LEFT);
                            if (autoParam.maxDigit.get() > 0 && autoParam.minDigit.get() >= 0) {
                                LabelMinMaxALC.setText("" + autoParam.minDigit.get() + "-" + autoParam.maxDigit.get());
                            } else {
                                LabelMinMaxALC.setText("");
                            }
                            break;
                        case MEDIUM:
                            if (!ToggleButtonMedium.isSelected()) {
                                ToggleButtonMedium.selectedProperty().setValue(true);
                                checkLEDModeFields();
                            }
                            if (param.digit.get() >= 0) {
                                updateTextField(TextFieldIntensityALCMedium, "" + param.digit.get());
                            }
                            if (param.offset.get() > 0) {
                                updateTextField(TextFieldPulseOffsetMedium, "" + param.offset.get());
                            }
                            if (autoParam.slope.get() > 0) {
                                DecimalFormat fmt = new DecimalFormat("0.000E0", new DecimalFormatSymbols(Locale.US));
                                TextFieldSlopeMedium.setText(fmt.format(autoParam.slope.get()));
                            }
                            if (autoParam.maxDigit.get() > 0) {
                                updateTextField(TextFieldMaxDigitMedium, "" + autoParam.maxDigit.get());
                            }
                            if (autoParam.maxVoltage.get() > 0) {
                                updateTextField(TextFieldMaxVoltageMedium, "" + autoParam.maxVoltage.get());
                            }
                            if (param.photodiodePoti.get() > 0) {
                                updateTextField(TextFieldPhotodiodePotiMedium, "" + param.photodiodePoti.get());
                            }
                            if (param.feedbackPoti.get() > 0) {
                                updateTextField(TextFieldFeedbackPotiMedium, "" + param.feedbackPoti.get());
                            }
                            LabelMinMaxALC.setAlignment(Pos.CENTER);
                            if (autoParam.maxDigit.get() > 0 && autoParam.minDigit.get() >= 0) {
                                LabelMinMaxALC.setText("" + autoParam.minDigit.get() + "-" + autoParam.maxDigit.get());
                            } else {
                                LabelMinMaxALC.setText("");
                            }
                            break;
                        case BRIGHT:
                            if (!ToggleButtonBright.isSelected()) {
                                ToggleButtonBright.selectedProperty().setValue(true);
                                checkLEDModeFields();
                            }
                            if (param.digit.get() >= 0) {
                                updateTextField(TextFieldIntensityALCBright, "" + param.digit.get());
                            }
                            if (param.offset.get() > 0) {
                                updateTextField(TextFieldPulseOffsetBright, "" + param.offset.get());
                            }
                            if (autoParam.slope.get() > 0) {
                                DecimalFormat fmt = new DecimalFormat("0.000E0", new DecimalFormatSymbols(Locale.US));
                                TextFieldSlopeBright.setText(fmt.format(autoParam.slope.get()));
                            }
                            if (autoParam.maxDigit.get() > 0) {
                                updateTextField(TextFieldMaxDigitBright, "" + autoParam.maxDigit.get());
                            }
                            if (autoParam.maxVoltage.get() > 0) {
                                updateTextField(TextFieldMaxVoltageBright, "" + autoParam.maxVoltage.get());
                            }
                            if (param.photodiodePoti.get() > 0) {
                                updateTextField(TextFieldPhotodiodePotiBright, "" + param.photodiodePoti.get());
                            }
                            if (param.feedbackPoti.get() > 0) {
                                updateTextField(TextFieldFeedbackPotiBright, "" + param.feedbackPoti.get());
                            }
                            LabelMinMaxALC.setAlignment(Pos.CENTER_RIGHT);
                            if (autoParam.maxDigit.get() > 0 && autoParam.minDigit.get() >= 0) {
                                LabelMinMaxALC.setText("" + autoParam.minDigit.get() + "-" + autoParam.maxDigit.get());
                            } else {
                                LabelMinMaxALC.setText("");
                            }
                            break;
                        // OFF deselects all three mode buttons. checkLEDModeFields then leaves
                        // every per-LED field disabled, because its switch has no OFF case.
                        case OFF:
                            ToggleButtonDark.selectedProperty().setValue(false);
                            ToggleButtonMedium.selectedProperty().setValue(false);
                            ToggleButtonBright.selectedProperty().setValue(false);

                            checkLEDModeFields();
                            break;
                    }
                    // Trigger intensity and trigger offset are refreshed whenever the pulse or
                    // channel settings changed, in every LED mode.
                    updateTextField(TextFieldIntensityTrigger, "" + activePulseSettings.triggerIntensity.get());
                    updateTextField(TextFieldTriggerOffset, "" + activePulseSettings.triggerOffset.get());
                }

                return 0;
            }
        });
    }

    /**
     * Sends the dark pulse offset only when dark is the active LED mode. Otherwise, pressing Enter
     * in the dark column switches the device to dark mode and this field's value is not sent. The
     * medium and bright handlers follow the same rule.
     */
    @FXML
    void PulseOffsetDarkAction(ActionEvent event) {
        getApplication().log("pulse offset dark: " + TextFieldPulseOffsetDark.getText());
        AppData appData = (AppData) getApplication().getHighLevelQueue().getAppData();
        if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.DARK)) {
            setLedChannelParameter(GetSetParameter.PULSE_OFFSET, appData.device.activeChannel.get(), LEDMode.DARK, appData.getActiveChannelSettings().getPulseOffsetProperty(LEDMode.DARK), TextFieldPulseOffsetDark);
        } else {
            switchToLEDMode(LEDMode.DARK);
        }
    }

    @FXML
    void PulseOffsetMediumAction(ActionEvent event) {
        getApplication().log("pulse offset medium: " + TextFieldPulseOffsetMedium.getText());
        AppData appData = (AppData) getApplication().getHighLevelQueue().getAppData();
        if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.MEDIUM)) {
            setLedChannelParameter(GetSetParameter.PULSE_OFFSET, appData.device.activeChannel.get(), LEDMode.MEDIUM, appData.getActiveChannelSettings().getPulseOffsetProperty(LEDMode.MEDIUM), TextFieldPulseOffsetMedium);
        } else {
            switchToLEDMode(LEDMode.MEDIUM);
        }
    }

    @FXML
    void PulseOffsetBrightAction(ActionEvent event) {
        getApplication().log("pulse offset bright: " + TextFieldPulseOffsetBright.getText());
        AppData appData = (AppData) getApplication().getHighLevelQueue().getAppData();
        if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.BRIGHT)) {
            setLedChannelParameter(GetSetParameter.PULSE_OFFSET, appData.device.activeChannel.get(), LEDMode.BRIGHT, appData.getActiveChannelSettings().getPulseOffsetProperty(LEDMode.BRIGHT), TextFieldPulseOffsetBright);
        } else {
            switchToLEDMode(LEDMode.BRIGHT);
        }
    }

    /**
     * Parses the trigger offset as an integer; an empty field sends nothing.
     */
    @FXML
    void TriggerOffsetAction(ActionEvent event) {
        getApplication().log("trigger offset: " + TextFieldTriggerOffset.getText());
        AppData appData = (AppData) getApplication().getHighLevelQueue().getAppData();
        setParameter(GetSetParameter.TRIGGER_OFFSET, appData.getActivePulseSettings().triggerOffset, TextFieldTriggerOffset);
    }

    /**
     * Sets the threshold through the Connector, then queues a direct get on the USB thread.
     */
    @FXML
    void IntensityTriggerAction(ActionEvent event) {
        getApplication().log("Intensity Trigger: " + TextFieldIntensityTrigger.getText());
        AppData appData = (AppData) getApplication().getHighLevelQueue().getAppData();
        setParameter(GetSetParameter.TRIGGER_INTENSITY, appData.getActivePulseSettings().triggerIntensity, TextFieldIntensityTrigger);
        getApplication().getUsbThread().sendOutReport(new GetParamOutReport(GetSetParameter.CURRENT_TR, 0)); // get current trigger value
    }

    /**
     * A comma is first replaced by a dot and written back to the field, so the logged text and the
     * text parsed by setChannelParameter are the same. The value is sent only in the active mode;
     * in any other mode the handler switches to dark.
     */
    @FXML
    void IntensityALCDarkAction(ActionEvent event) {
        if (TextFieldIntensityALCDark.getText().contains(",")) {
            updateTextField(TextFieldIntensityALCDark, TextFieldIntensityALCDark.getText().replace(",", "."));
        }
        getApplication().log("Intensity ALC Dark: " + TextFieldIntensityALCDark.getText());
        AppData appData = (AppData) getApplication().getHighLevelQueue().getAppData();
        if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.DARK)) {
            setChannelParameter(GetSetParameter.MANUAL_INTENSITY, appData.device.activeChannel.get(), appData.getActiveChannelSettings().getPulseIntensityProperty(LEDMode.DARK), TextFieldIntensityALCDark);
        } else {
            switchToLEDMode(LEDMode.DARK);
        }
    }

    @FXML
    void IntensityALCMediumAction(ActionEvent event) {
        if (TextFieldIntensityALCMedium.getText().contains(",")) {
            updateTextField(TextFieldIntensityALCMedium, TextFieldIntensityALCMedium.getText().replace(",", "."));
        }
        getApplication().log("Intensity ALC Medium: " + TextFieldIntensityALCMedium.getText());
        AppData appData = (AppData) getApplication().getHighLevelQueue().getAppData();
        if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.MEDIUM)) {
            setChannelParameter(GetSetParameter.MANUAL_INTENSITY, appData.device.activeChannel.get(), appData.getActiveChannelSettings().getPulseIntensityProperty(LEDMode.MEDIUM), TextFieldIntensityALCMedium);
        } else {
            switchToLEDMode(LEDMode.MEDIUM);
        }
    }

    @FXML
    void IntensityALCBrightAction(ActionEvent event) {
        if (TextFieldIntensityALCBright.getText().contains(",")) {
            updateTextField(TextFieldIntensityALCBright, TextFieldIntensityALCBright.getText().replace(",", "."));
        }
        getApplication().log("Intensity ALC Bright: " + TextFieldIntensityALCBright.getText());
        AppData appData = (AppData) getApplication().getHighLevelQueue().getAppData();
        if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.BRIGHT)) {
            setChannelParameter(GetSetParameter.MANUAL_INTENSITY, appData.device.activeChannel.get(), appData.getActiveChannelSettings().getPulseIntensityProperty(LEDMode.BRIGHT), TextFieldIntensityALCBright);
        } else {
            switchToLEDMode(LEDMode.BRIGHT);
        }
    }

    /**
     * Slope edits go to the active color calibration index rather than to the channel. A slope
     * field in an inactive column switches the LED mode instead.
     */
    @FXML
    void SlopeDarkAction(ActionEvent event) {
        getApplication().log("Slope Dark: " + TextFieldSlopeDark.getText());
        AppData appData = (AppData) getApplication().getHighLevelQueue().getAppData();
        if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.DARK)) {
            setLedCalibrationParameter(GetSetParameter.AUTO_PARAM_SLOPE, appData.getActiveChannelSettings().activeColorCalibration.get(), LEDMode.DARK, appData.getActiveColorCalibration().getSlopeProperty(LEDMode.DARK), TextFieldSlopeDark);
        } else {
            switchToLEDMode(LEDMode.DARK);
        }
    }

    @FXML
    void SlopeMediumAction(ActionEvent event) {
        getApplication().log("Slope Medium: " + TextFieldSlopeMedium.getText());
        AppData appData = (AppData) getApplication().getHighLevelQueue().getAppData();
        if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.MEDIUM)) {
            setLedCalibrationParameter(GetSetParameter.AUTO_PARAM_SLOPE, appData.getActiveChannelSettings().activeColorCalibration.get(), LEDMode.MEDIUM, appData.getActiveColorCalibration().getSlopeProperty(LEDMode.MEDIUM), TextFieldSlopeMedium);
        } else {
            switchToLEDMode(LEDMode.MEDIUM);
        }
    }

    @FXML
    void SlopeBrightAction(ActionEvent event) {
        getApplication().log("Slope Bright: " + TextFieldSlopeBright.getText());
        AppData appData = (AppData) getApplication().getHighLevelQueue().getAppData();
        if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.BRIGHT)) {
            setLedCalibrationParameter(GetSetParameter.AUTO_PARAM_SLOPE, appData.getActiveChannelSettings().activeColorCalibration.get(), LEDMode.BRIGHT, appData.getActiveColorCalibration().getSlopeProperty(LEDMode.BRIGHT), TextFieldSlopeBright);
        } else {
            switchToLEDMode(LEDMode.BRIGHT);
        }
    }

    /**
     * After the max digit is set, the slope of the same calibration is requested again, so the
     * slope field refreshes from the reply. The calibration index is cast to byte first, so only
     * indices 0 to 127 keep their value.
     */
    @FXML
    void MaxDigitDarkAction(ActionEvent event) {
        getApplication().log("Max Digit Dark: " + TextFieldMaxDigitDark.getText());
        AppData appData = (AppData) getApplication().getHighLevelQueue().getAppData();
        if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.DARK)) {
            setLedCalibrationParameter(GetSetParameter.AUTO_PARAM_MAX_DIGIT, (byte) appData.getActiveChannelSettings().activeColorCalibration.get(), LEDMode.DARK, appData.getActiveColorCalibration().getMaxDigitProperty(LEDMode.DARK), TextFieldMaxDigitDark);
            getApplication().getUsbThread().sendOutReport(new GetParamOutReport(GetSetParameter.AUTO_PARAM_SLOPE, appData.getActiveChannelSettings().activeColorCalibration.get()));
        } else {
            switchToLEDMode(LEDMode.DARK);
        }
    }

    @FXML
    void MaxDigitMediumAction(ActionEvent event) {
        getApplication().log("Max Digit Medium: " + TextFieldMaxDigitMedium.getText());
        AppData appData = (AppData) getApplication().getHighLevelQueue().getAppData();
        if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.MEDIUM)) {
            setLedCalibrationParameter(GetSetParameter.AUTO_PARAM_MAX_DIGIT, (byte) appData.getActiveChannelSettings().activeColorCalibration.get(), LEDMode.MEDIUM, appData.getActiveColorCalibration().getMaxDigitProperty(LEDMode.MEDIUM), TextFieldMaxDigitMedium);
            getApplication().getUsbThread().sendOutReport(new GetParamOutReport(GetSetParameter.AUTO_PARAM_SLOPE, appData.getActiveChannelSettings().activeColorCalibration.get()));
        } else {
            switchToLEDMode(LEDMode.MEDIUM);
        }
    }

    @FXML
    void MaxDigitBrightAction(ActionEvent event) {
        getApplication().log("Max Digit Bright: " + TextFieldMaxDigitBright.getText());
        AppData appData = (AppData) getApplication().getHighLevelQueue().getAppData();
        if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.BRIGHT)) {
            setLedCalibrationParameter(GetSetParameter.AUTO_PARAM_MAX_DIGIT, (byte) appData.getActiveChannelSettings().activeColorCalibration.get(), LEDMode.BRIGHT, appData.getActiveColorCalibration().getMaxDigitProperty(LEDMode.BRIGHT), TextFieldMaxDigitBright);
            getApplication().getUsbThread().sendOutReport(new GetParamOutReport(GetSetParameter.AUTO_PARAM_SLOPE, appData.getActiveChannelSettings().activeColorCalibration.get()));
        } else {
            switchToLEDMode(LEDMode.BRIGHT);
        }
    }

    /**
     * Combines the comma-to-dot rewrite with the max-digit pattern: the value is sent and the
     * slope is read back.
     */
    @FXML
    void MaxVoltageDarkAction(ActionEvent event) {
        if (TextFieldMaxVoltageDark.getText().contains(",")) {
            updateTextField(TextFieldMaxVoltageDark, TextFieldMaxVoltageDark.getText().replace(",", "."));
        }
        getApplication().log("Max Voltage Dark: " + TextFieldMaxVoltageDark.getText());
        AppData appData = (AppData) getApplication().getHighLevelQueue().getAppData();
        if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.DARK)) {
            setLedCalibrationParameter(GetSetParameter.AUTO_PARAM_MAX_VOLTAGE, (byte) appData.getActiveChannelSettings().activeColorCalibration.get(), LEDMode.DARK, appData.getActiveColorCalibration().getMaxVoltageProperty(LEDMode.DARK), TextFieldMaxVoltageDark);
            getApplication().getUsbThread().sendOutReport(new GetParamOutReport(GetSetParameter.AUTO_PARAM_SLOPE, appData.getActiveChannelSettings().activeColorCalibration.get()));
        } else {
            switchToLEDMode(LEDMode.DARK);
        }
    }

    @FXML
    void MaxVoltageMediumAction(ActionEvent event) {
        if (TextFieldMaxVoltageMedium.getText().contains(",")) {
            updateTextField(TextFieldMaxVoltageMedium, TextFieldMaxVoltageMedium.getText().replace(",", "."));
        }
        getApplication().log("Max Voltage Medium: " + TextFieldMaxVoltageMedium.getText());
        AppData appData = (AppData) getApplication().getHighLevelQueue().getAppData();
        if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.MEDIUM)) {
            setLedCalibrationParameter(GetSetParameter.AUTO_PARAM_MAX_VOLTAGE, (byte) appData.getActiveChannelSettings().activeColorCalibration.get(), LEDMode.MEDIUM, appData.getActiveColorCalibration().getMaxVoltageProperty(LEDMode.MEDIUM), TextFieldMaxVoltageMedium);
            getApplication().getUsbThread().sendOutReport(new GetParamOutReport(GetSetParameter.AUTO_PARAM_SLOPE, appData.getActiveChannelSettings().activeColorCalibration.get()));
        } else {
            switchToLEDMode(LEDMode.MEDIUM);
        }
    }

    @FXML
    void MaxVoltageBrightAction(ActionEvent event) {
        if (TextFieldMaxVoltageBright.getText().contains(",")) {
            updateTextField(TextFieldMaxVoltageBright, TextFieldMaxVoltageBright.getText().replace(",", "."));
        }
        getApplication().log("Max Voltage Bright: " + TextFieldMaxVoltageBright.getText());
        AppData appData = (AppData) getApplication().getHighLevelQueue().getAppData();
        if (appData.getActiveChannelSettings().ledMode.get().equals(LEDMode.BRIGHT)) {
            setLedCalibrationParameter(GetSetParameter.AUTO_PARAM_MAX_VOLTAGE, (byte) appData.getActiveChannelSettings().activeColorCalibration.get(), LEDMode.BRIGHT, appData.getActiveColorCalibration().getMaxVoltageProperty(LEDMode.BRIGHT), TextFieldMaxVoltageBright);
            getApplication().getUsbThread().sendOutReport(new GetParamOutReport(GetSetParameter.AUTO_PARAM_SLOPE, appData.getActiveChannelSettings().activeColorCalibration.get()));
        } else {
            switchToLEDMode(LEDMode.BRIGHT);
        }
    }

    /**
     * The button is deselected at once. The update handler selects it again once it sees dark as
     * the active LED mode, so the button shows the model state rather than the click.
     */
    @FXML
    void DarkAction(ActionEvent event) {
        getApplication().log("Click Dark");
        ToggleButtonDark.selectedProperty().setValue(false);
        switchToLEDMode(LEDMode.DARK);
    }

    @FXML
    void MediumAction(ActionEvent event) {
        getApplication().log("Click Medium");
        ToggleButtonMedium.selectedProperty().setValue(false);
        switchToLEDMode(LEDMode.MEDIUM);
    }

    @FXML
    void BrightAction(ActionEvent event) {
        getApplication().log("Click Bright");
        ToggleButtonBright.selectedProperty().setValue(false);
        switchToLEDMode(LEDMode.BRIGHT);
    }

    /**
     * Switches the view to automatic LED control: the manual intensity box is hidden, the LED mode
     * controls are disabled and deselected, and the model is set to AUTOMATIC. The previous
     * ledControl is read first because the model is overwritten before the comparison that decides
     * whether the device is told.
     */
    @FXML
    void AutomaticAction(ActionEvent event) {
        AppData appData = (AppData) getApplication().getHighLevelQueue().getAppData();
        PulseSettings activePulseSettings = appData.getActivePulseSettings();
        getApplication().log("Click Service Automatic");
        LEDControl ledControl = activePulseSettings.ledControl.get();

        // busySoftware stays true until the last queued request succeeds. It is cleared at once
        // when nothing is sent.
        appData.busySoftware.set(true);
        toggleNode(VBoxIntensityManual, false);
        toggleNode(VBoxIntensityAutomatic, true);
        activePulseSettings.ledControl.set(LEDControl.AUTOMATIC);

        LabelLEDMode.setDisable(true);
        VBoxChannel.setDisable(true);
        GroupLEDMode.setDisable(true);
        ToggleButtonDark.selectedProperty().set(false);
        ToggleButtonMedium.selectedProperty().set(false);
        ToggleButtonBright.selectedProperty().set(false);
        VBoxLEDParams.setDisable(true);

        if (!ToggleButtonManual.isSelected()) {
            ToggleButtonAutomatic.selectedProperty().setValue(true);
        }
        // Only on a real change from another control mode is the device set to AUTOMATIC, sent as
        // the enum ordinal. The control mode and both intensity scales are then read back, and the
        // busy flag is cleared in the callback of the last of these requests.
        if (!ledControl.equals(LEDControl.AUTOMATIC)) {
            appData.getActivePulseSettings().ledControl.set(LEDControl.AUTOMATIC);
            getApplication().getUsbThread().sendOutReport(new SetParamOutReport(GetSetParameter.LED_CONTROL, 0, LEDControl.AUTOMATIC.ordinal()));
            getApplication().getUsbThread().sendOutReport(new GetParamOutReport(GetSetParameter.LED_CONTROL, 0));
            getApplication().getUsbThread().sendOutReport(new GetParamOutReport(GetSetParameter.PULSE_INTENSITY_LINEAR, 0));
            getApplication().getUsbThread().sendOutReport(new GetParamOutReport(GetSetParameter.PULSE_INTENSITY_LOG, 0).setOnSuccess(new CallbackOutReport() {
                @Override
                public Integer call(OutReport request, InReport response) throws Exception {
                    appData.busySoftware.set(false);
                    return null;
                }
            }));
        } else {
            appData.busySoftware.set(false);
        }
    }

    /**
     * Switches to manual LED control and reads back all per-LED data of the active channel, so the
     * manual fields can fill. It is called by the toggle, by the update handler and after a
     * channel switch.
     */
    @FXML
    void ManualAction(ActionEvent event) {
        getApplication().log("Click Service Manual");
        AppData appData = (AppData) getApplication().getHighLevelQueue().getAppData();
        Connector connector = ((QuantiFlashThread)getApplication().getHighLevelQueue()).getConnector();
        int channel = appData.device.activeChannel.get();
        // The channel and calibration index are copied into locals, so the request loop below uses
        // the same pair throughout.
        int calibration = appData.getActiveChannelSettings().activeColorCalibration.get();
        LEDControl ledControl = appData.getActivePulseSettings().ledControl.get();
        appData.busySoftware.set(true);

        toggleNode(VBoxIntensityAutomatic, false);
        toggleNode(VBoxIntensityManual, true);
        LabelLEDMode.setDisable(false);
        VBoxChannel.setDisable(false);
        GroupLEDMode.setDisable(false);
        VBoxLEDParams.setDisable(false);
        // The columns are laid out for the channel's LED count before the requests go out.
        checkLEDModeColumns(channel);

        if (!ToggleButtonAutomatic.isSelected()) {
            ToggleButtonManual.selectedProperty().setValue(true);
        }
        appData.getActivePulseSettings().ledControl.set(LEDControl.MANUALLY);
        // Unlike AutomaticAction, this sends the mode every time, not only on a change.
        connector.setParameter(GetSetParameter.LED_CONTROL, LEDControl.MANUALLY.ordinal());
        connector.requestParameter(GetSetParameter.LED_CONTROL);
        connector.requestChannelParameter(GetSetParameter.LED_MODE, channel);
        connector.requestManualIntensity(channel);
        connector.requestChannelParameter(GetSetParameter.PULSE_OFFSET, channel);
        connector.requestSubkeyParameter(GetSetParameter.AUTO_PARAM_SLOPE, appData.getActiveChannelSettings().activeColorCalibration.get());

        // For each available LED mode, max digit and max voltage are read from the calibration and
        // the two poti values from the channel. Min digit is added from firmware 1.4 and A0 to A2
        // from 2.1, matching the boxes shown for those versions.
        for (LEDMode ledMode : appData.getChannelSettings(channel).getAvailableLEDModes()) {
            connector.requestLedCalibrationParameter(GetSetParameter.AUTO_PARAM_MAX_DIGIT, calibration, ledMode);
            connector.requestLedCalibrationParameter(GetSetParameter.AUTO_PARAM_MAX_VOLTAGE, calibration, ledMode);
            connector.requestLedChannelParameter(GetSetParameter.PHOTODIODE_POTI, channel, ledMode);
            connector.requestLedChannelParameter(GetSetParameter.FEEDBACK_POTI, channel, ledMode);

            if (appData.device.firmware.get().leastwise(Application.FW_V1_4)) {
                connector.requestLedCalibrationParameter(GetSetParameter.PARAM_MIN_DIGIT, calibration, ledMode);
            }
            if (appData.device.firmware.get().leastwise(Application.FW_V2_1)) {
                connector.requestLedCalibrationParameter(GetSetParameter.AUTO_PARAM_A0, calibration, ledMode);
                connector.requestLedCalibrationParameter(GetSetParameter.AUTO_PARAM_A1, calibration, ledMode);
                connector.requestLedCalibrationParameter(GetSetParameter.AUTO_PARAM_A2, calibration, ledMode);
            }
        }
        // STATUS is requested last, and its success callback clears busySoftware to mark the end
        // of the batch.
        connector.requestParameter(GetSetParameter.STATUS, new CallbackOutReport() {
            @Override
            public Integer call(OutReport request, InReport response) throws Exception {
                appData.busySoftware.set(false);
                return null;
            }
        });
    }

    /**
     * Poti values are sent for the named LED mode without checking the active mode, unlike the
     * offset and intensity handlers.
     */
    @FXML
    void PhotodiodePotiDarkAction(ActionEvent event) {
        getApplication().log("photodiode poti: " + TextFieldPhotodiodePotiDark.getText());
        AppData appData = (AppData) getApplication().getHighLevelQueue().getAppData();
        setLedChannelParameter(GetSetParameter.PHOTODIODE_POTI, appData.device.activeChannel.get(), LEDMode.DARK, appData.getActiveChannelSettings().getPhotodiodePotiProperty(LEDMode.DARK), TextFieldPhotodiodePotiDark);
    }

    @FXML
    void PhotodiodePotiMediumAction(ActionEvent event) {
        getApplication().log("photodiode poti: " + TextFieldPhotodiodePotiMedium.getText());
        AppData appData = (AppData) getApplication().getHighLevelQueue().getAppData();
        setLedChannelParameter(GetSetParameter.PHOTODIODE_POTI, appData.device.activeChannel.get(), LEDMode.MEDIUM, appData.getActiveChannelSettings().getPhotodiodePotiProperty(LEDMode.MEDIUM), TextFieldPhotodiodePotiMedium);
    }

    @FXML
    void PhotodiodePotiBrightAction(ActionEvent event) {
        getApplication().log("photodiode poti: " + TextFieldPhotodiodePotiBright.getText());
        AppData appData = (AppData) getApplication().getHighLevelQueue().getAppData();
        setLedChannelParameter(GetSetParameter.PHOTODIODE_POTI, appData.device.activeChannel.get(), LEDMode.BRIGHT, appData.getActiveChannelSettings().getPhotodiodePotiProperty(LEDMode.BRIGHT), TextFieldPhotodiodePotiBright);
    }

    @FXML
    void FeedbackPotiDarkAction(ActionEvent event) {
        getApplication().log("feedback poti: " + TextFieldFeedbackPotiDark.getText());
        AppData appData = (AppData) getApplication().getHighLevelQueue().getAppData();
        setLedChannelParameter(GetSetParameter.FEEDBACK_POTI, appData.device.activeChannel.get(), LEDMode.DARK, appData.getActiveChannelSettings().getFeedbackPotiProperty(LEDMode.DARK), TextFieldFeedbackPotiDark);
    }

    @FXML
    void FeedbackPotiMediumAction(ActionEvent event) {
        getApplication().log("feedback poti: " + TextFieldFeedbackPotiMedium.getText());
        AppData appData = (AppData) getApplication().getHighLevelQueue().getAppData();
        setLedChannelParameter(GetSetParameter.FEEDBACK_POTI, appData.device.activeChannel.get(), LEDMode.MEDIUM, appData.getActiveChannelSettings().getFeedbackPotiProperty(LEDMode.MEDIUM), TextFieldFeedbackPotiMedium);
    }

    @FXML
    void FeedbackPotiBrightAction(ActionEvent event) {
        getApplication().log("feedback poti: " + TextFieldFeedbackPotiBright.getText());
        AppData appData = (AppData) getApplication().getHighLevelQueue().getAppData();
        setLedChannelParameter(GetSetParameter.FEEDBACK_POTI, appData.device.activeChannel.get(), LEDMode.BRIGHT, appData.getActiveChannelSettings().getFeedbackPotiProperty(LEDMode.BRIGHT), TextFieldFeedbackPotiBright);
    }



    /**
     * The setter helpers write the model property first and then send through the Connector, so
     * the model holds the new value before the device answers.
     */
    private void setParameter(GetSetParameter key, IntegerProperty valueProperty, int value) {
        valueProperty.set(value);
        ((QuantiFlashThread)getApplication().getHighLevelQueue()).getConnector().setParameter(key, value);
    }

    /**
     * Empty text is ignored without a message. Text that is not an integer is logged, nothing is
     * sent and the property stays unchanged.
     */
    private void setParameter(GetSetParameter key, IntegerProperty valueProperty, TextField field) {
        try {
            if (field.getText().length() > 0) {
                int value = Integer.parseInt(field.getText());
                setParameter(key, valueProperty, value);
            }
        } catch (NumberFormatException e) {
            getApplication().log("NumberFormatException!!!");
        }
    }

    private void setParameter(GetSetParameter key, FloatProperty valueProperty, float value) {
        valueProperty.set(value);
        ((QuantiFlashThread)getApplication().getHighLevelQueue()).getConnector().setParameter(key, value);
    }

    /**
     * Float variant. Float.parseFloat also accepts forms such as "1e-3" or a trailing "f".
     */
    private void setParameter(GetSetParameter key, FloatProperty value, TextField field) {
        try {
            if (field.getText().length() > 0) {
                setParameter(key, value, Float.parseFloat(field.getText()));
            }
        } catch (NumberFormatException e) {
            getApplication().log("NumberFormatException!!!");
            e.printStackTrace();
        }
    }

    /**
     * The subkey setters take the value directly, without parsing.
     */
    private void setSubkeyParameter(GetSetParameter key, int subkey, IntegerProperty value, int newValue) {
        value.set(newValue);
        ((QuantiFlashThread)getApplication().getHighLevelQueue()).getConnector().setSubkeyParameter(key, subkey, newValue);
    }

    private void setSubkeyParameter(GetSetParameter key, int subkey, FloatProperty value, float newValue) {
        value.set(newValue);
        ((QuantiFlashThread)getApplication().getHighLevelQueue()).getConnector().setSubkeyParameter(key, subkey, newValue);
    }

    /**
     * Manual intensity goes through the Connector's setManualIntensity; any other key goes through
     * setChannelParameter with the channel number.
     */
    private void setChannelParameter(GetSetParameter key, int channel, IntegerProperty value, TextField field) {
        try {

            if (field.getText().length() > 0) {
                int newValue = Integer.parseInt(field.getText());
                value.set(newValue);
                Connector connector = ((QuantiFlashThread)getApplication().getHighLevelQueue()).getConnector();
                if (key.equals(GetSetParameter.MANUAL_INTENSITY)) {
                    connector.setManualIntensity(channel, newValue);
                } else {
                    connector.setChannelParameter(key, channel, newValue);
                }
            }
        } catch (NumberFormatException e) {
            getApplication().log("NumberFormatException!!!");
        }
    }

    /**
     * Integer overload of the LED channel setter. The key, channel and LED mode are passed to the
     * Connector unchanged.
     */
    private void setLedChannelParameter(GetSetParameter key, int channel, LEDMode ledMode, IntegerProperty value, TextField field) {
        try {
            if (field.getText().length() > 0) {
                int newValue = Integer.parseInt(field.getText());
                value.set(newValue);
                ((QuantiFlashThread)getApplication().getHighLevelQueue()).getConnector().setLedChannelParameter(key, channel, ledMode, newValue);
            }
        } catch (NumberFormatException e) {
            getApplication().log("NumberFormatException!!!");
        }
    }

    /**
     * Callers pass a calibration index in the parameter named channel.
     */
    private void setLedCalibrationParameter(GetSetParameter key, int channel, LEDMode ledMode, IntegerProperty value, TextField field) {
        try {
            if (field.getText().length() > 0) {
                int newValue = Integer.parseInt(field.getText());
                value.set(newValue);
                ((QuantiFlashThread)getApplication().getHighLevelQueue()).getConnector().setLedCalibrationParameter(key, channel, ledMode, newValue);
            }
        } catch (NumberFormatException e) {
            getApplication().log("NumberFormatException!!!");
        }
    }

    /**
     * Float overloads, chosen by the FloatProperty type. AutoParamAction uses the calibration
     * variant for A0 to A2.
     */
    private void setLedChannelParameter(GetSetParameter key, int channel, LEDMode ledMode, FloatProperty valueProperty, TextField field) {
        try {
            if (field.getText().length() > 0) {
                float value = Float.parseFloat(field.getText());
                valueProperty.set(value);
                ((QuantiFlashThread)getApplication().getHighLevelQueue()).getConnector().setLedChannelParameter(key, channel, ledMode, value);
            }
        } catch (NumberFormatException e) {
            getApplication().log("NumberFormatException!!!");
            e.printStackTrace();
        }
    }

    private void setLedCalibrationParameter(GetSetParameter key, int channel, LEDMode ledMode, FloatProperty valueProperty, TextField field) {
        try {
            if (field.getText().length() > 0) {
                float value = Float.parseFloat(field.getText());
                valueProperty.set(value);
                ((QuantiFlashThread)getApplication().getHighLevelQueue()).getConnector().setLedCalibrationParameter(key, channel, ledMode, value);
            }
        } catch (NumberFormatException e) {
            getApplication().log("NumberFormatException!!!");
            e.printStackTrace();
        }
    }

    /**
     * Sends the active LED mode to the device, then either sends the per-LED field values
     * (alldata) or reads them back. In this file, only switchToLEDMode calls it, passing false.
     */
    private void sendUserValues(boolean alldata) {
        AppData appData = (AppData) getApplication().getHighLevelQueue().getAppData();

        PulseSettings activePulseSettings = appData.getActivePulseSettings();
        ChannelSettings activeChannelSettings = appData.getActiveChannelSettings();
        ColorCalibration activeColorCalibration = appData.getActiveColorCalibration();
        Connector connector = ((QuantiFlashThread)getApplication().getHighLevelQueue()).getConnector();

        // Set before the first request, and cleared by the STATUS callback at the end.
        appData.busySoftware.set(true);

        int channel = appData.device.activeChannel.get();
        int calibration = activeChannelSettings.activeColorCalibration.get();

        if (alldata) {
            // With alldata, the selected combo index is also sent as the active pulse shape slot.
            setParameter(GetSetParameter.ACTIVE_PULSE_SHAPE, activePulseSettings.activePulseShape, appData.getPulseShapeSlotByIdx(ComboBoxPulseShape.getSelectionModel().getSelectedIndex()));
        }

        // The LED mode is translated to the value the HID parameter expects before it is sent,
        // then read back.
        getApplication().getUsbThread().sendOutReport(new SetParamOutReport(GetSetParameter.LED_MODE, channel, activeChannelSettings.translateHIDParamLedMode(activeChannelSettings.ledMode.get())));
        getApplication().getUsbThread().sendOutReport(new GetParamOutReport(GetSetParameter.LED_MODE, channel));

        // Manual intensity: if the active mode's field is empty the value is read from the device,
        // otherwise the field's text is sent. OFF matches no branch, so neither happens.
        if (activeChannelSettings.ledMode.get().equals(LEDMode.DARK)) {
            if (TextFieldIntensityALCDark.getText().length() == 0){
                connector.requestManualIntensity(channel);
            } else {
                setChannelParameter(GetSetParameter.MANUAL_INTENSITY, channel, activeChannelSettings.getPulseIntensityProperty(LEDMode.DARK), TextFieldIntensityALCDark);
            }
        } else if (activeChannelSettings.ledMode.get().equals(LEDMode.MEDIUM)) {
            if (TextFieldIntensityALCMedium.getText().length() == 0) {
                connector.requestManualIntensity(channel);
            } else {
                setChannelParameter(GetSetParameter.MANUAL_INTENSITY, channel, activeChannelSettings.getPulseIntensityProperty(LEDMode.MEDIUM), TextFieldIntensityALCMedium);
            }
        } else if (activeChannelSettings.ledMode.get().equals(LEDMode.BRIGHT)) {
            if (TextFieldIntensityALCBright.getText().length() == 0){
                connector.requestManualIntensity(channel);
            } else {
                setChannelParameter(GetSetParameter.MANUAL_INTENSITY, channel, activeChannelSettings.getPulseIntensityProperty(LEDMode.BRIGHT), TextFieldIntensityALCBright);
            }
        }

        if (alldata) {
            if (activeChannelSettings.ledMode.get().equals(LEDMode.DARK)) {
                setLedChannelParameter(GetSetParameter.PULSE_OFFSET, channel, LEDMode.DARK, activeChannelSettings.getPulseOffsetProperty(LEDMode.DARK), TextFieldPulseOffsetDark);
                setLedCalibrationParameter(GetSetParameter.AUTO_PARAM_MAX_DIGIT, calibration, LEDMode.DARK, activeColorCalibration.getMaxDigitProperty(LEDMode.DARK), TextFieldMaxDigitDark);
                setLedCalibrationParameter(GetSetParameter.AUTO_PARAM_MAX_VOLTAGE, calibration, LEDMode.DARK, activeColorCalibration.getMaxVoltageProperty(LEDMode.DARK), TextFieldMaxVoltageDark);
                setLedChannelParameter(GetSetParameter.PHOTODIODE_POTI, channel, LEDMode.DARK, activeChannelSettings.getPhotodiodePotiProperty(LEDMode.DARK), TextFieldPhotodiodePotiDark);
                setLedChannelParameter(GetSetParameter.FEEDBACK_POTI, channel, LEDMode.DARK, activeChannelSettings.getFeedbackPotiProperty(LEDMode.DARK), TextFieldFeedbackPotiDark);
            } else if (activeChannelSettings.ledMode.get().equals(LEDMode.MEDIUM)) {
                setLedChannelParameter(GetSetParameter.PULSE_OFFSET, channel, LEDMode.MEDIUM, activeChannelSettings.getPulseOffsetProperty(LEDMode.MEDIUM), TextFieldPulseOffsetMedium);
                setLedCalibrationParameter(GetSetParameter.AUTO_PARAM_MAX_DIGIT, calibration, LEDMode.MEDIUM, activeColorCalibration.getMaxDigitProperty(LEDMode.MEDIUM), TextFieldMaxDigitMedium);
                setLedCalibrationParameter(GetSetParameter.AUTO_PARAM_MAX_VOLTAGE, calibration, LEDMode.MEDIUM, activeColorCalibration.getMaxVoltageProperty(LEDMode.MEDIUM), TextFieldMaxVoltageMedium);
                setLedChannelParameter(GetSetParameter.PHOTODIODE_POTI, channel, LEDMode.MEDIUM, activeChannelSettings.getPhotodiodePotiProperty(LEDMode.MEDIUM), TextFieldPhotodiodePotiMedium);
                setLedChannelParameter(GetSetParameter.FEEDBACK_POTI, channel, LEDMode.MEDIUM, activeChannelSettings.getFeedbackPotiProperty(LEDMode.MEDIUM), TextFieldFeedbackPotiMedium);
            } else if (activeChannelSettings.ledMode.get().equals(LEDMode.BRIGHT)) {
                setLedChannelParameter(GetSetParameter.PULSE_OFFSET, channel, LEDMode.BRIGHT, activeChannelSettings.getPulseOffsetProperty(LEDMode.BRIGHT), TextFieldPulseOffsetBright);
                setLedCalibrationParameter(GetSetParameter.AUTO_PARAM_MAX_DIGIT, calibration, LEDMode.BRIGHT, activeColorCalibration.getMaxDigitProperty(LEDMode.BRIGHT), TextFieldMaxDigitBright);
                setLedCalibrationParameter(GetSetParameter.AUTO_PARAM_MAX_VOLTAGE, calibration, LEDMode.BRIGHT, activeColorCalibration.getMaxVoltageProperty(LEDMode.BRIGHT), TextFieldMaxVoltageBright);
                setLedChannelParameter(GetSetParameter.PHOTODIODE_POTI, channel, LEDMode.BRIGHT, activeChannelSettings.getPhotodiodePotiProperty(LEDMode.BRIGHT), TextFieldPhotodiodePotiBright);
                setLedChannelParameter(GetSetParameter.FEEDBACK_POTI, channel, LEDMode.BRIGHT, activeChannelSettings.getFeedbackPotiProperty(LEDMode.BRIGHT), TextFieldFeedbackPotiBright);
            }

            setParameter(GetSetParameter.TRIGGER_OFFSET, activePulseSettings.triggerOffset, TextFieldTriggerOffset);
            setParameter(GetSetParameter.TRIGGER_INTENSITY, activePulseSettings.triggerIntensity, TextFieldIntensityTrigger);
        } else {
            // Without alldata, the active mode's offset, slope, max digit, max voltage and both
            // poti values are requested, so the fields refill from the device replies.
            LEDMode ledMode = activeChannelSettings.ledMode.get();
            connector.requestLedChannelParameter(GetSetParameter.PULSE_OFFSET, channel, ledMode);
            connector.requestLedCalibrationParameter(GetSetParameter.AUTO_PARAM_SLOPE, calibration, ledMode);
            connector.requestLedCalibrationParameter(GetSetParameter.AUTO_PARAM_MAX_DIGIT, calibration, ledMode);
            connector.requestLedCalibrationParameter(GetSetParameter.AUTO_PARAM_MAX_VOLTAGE, calibration, ledMode);
            connector.requestLedChannelParameter(GetSetParameter.PHOTODIODE_POTI, channel, ledMode);
            connector.requestLedChannelParameter(GetSetParameter.FEEDBACK_POTI, channel, ledMode);
        }

        getApplication().getUsbThread().sendOutReport(new GetParamOutReport(GetSetParameter.STATUS, 0).setOnSuccess(new CallbackOutReport() {
            @Override
            public Integer call(OutReport request, InReport response) throws Exception {
                appData.busySoftware.set(false);
                return null;
            }
        }));
    }

    /**
     * Disables all thirty per-LED fields, then enables the ten of the active LED mode. For OFF,
     * none are enabled.
     */
    private void checkLEDModeFields() {
        AppData appData = (AppData) getApplication().getHighLevelQueue().getAppData();
        TextFieldPulseOffsetDark.setDisable(true);
        TextFieldIntensityALCDark.setDisable(true);
        TextFieldSlopeDark.setDisable(true);
        TextFieldAutoParamA0Dark.setDisable(true);
        TextFieldAutoParamA1Dark.setDisable(true);
        TextFieldAutoParamA2Dark.setDisable(true);
        TextFieldMaxDigitDark.setDisable(true);
        TextFieldMaxVoltageDark.setDisable(true);
        TextFieldFeedbackPotiDark.setDisable(true);
        TextFieldPhotodiodePotiDark.setDisable(true);
        TextFieldPulseOffsetMedium.setDisable(true);
        TextFieldIntensityALCMedium.setDisable(true);
        TextFieldSlopeMedium.setDisable(true);
        TextFieldAutoParamA0Medium.setDisable(true);
        TextFieldAutoParamA1Medium.setDisable(true);
        TextFieldAutoParamA2Medium.setDisable(true);
        TextFieldMaxDigitMedium.setDisable(true);
        TextFieldMaxVoltageMedium.setDisable(true);
        TextFieldFeedbackPotiMedium.setDisable(true);
        TextFieldPhotodiodePotiMedium.setDisable(true);
        TextFieldPulseOffsetBright.setDisable(true);
        TextFieldIntensityALCBright.setDisable(true);
        TextFieldSlopeBright.setDisable(true);
        TextFieldAutoParamA0Bright.setDisable(true);
        TextFieldAutoParamA1Bright.setDisable(true);
        TextFieldAutoParamA2Bright.setDisable(true);
        TextFieldMaxDigitBright.setDisable(true);
        TextFieldMaxVoltageBright.setDisable(true);
        TextFieldFeedbackPotiBright.setDisable(true);
        TextFieldPhotodiodePotiBright.setDisable(true);

        switch (appData.getActiveChannelSettings().ledMode.get()) {
            case DARK:
                TextFieldPulseOffsetDark.setDisable(false);
                TextFieldIntensityALCDark.setDisable(false);
                TextFieldSlopeDark.setDisable(false);
                TextFieldAutoParamA0Dark.setDisable(false);
                TextFieldAutoParamA1Dark.setDisable(false);
                TextFieldAutoParamA2Dark.setDisable(false);
                TextFieldMaxDigitDark.setDisable(false);
                TextFieldMaxVoltageDark.setDisable(false);
                TextFieldFeedbackPotiDark.setDisable(false);
                TextFieldPhotodiodePotiDark.setDisable(false);
                break;
            case MEDIUM:
                TextFieldPulseOffsetMedium.setDisable(false);
                TextFieldIntensityALCMedium.setDisable(false);
                TextFieldSlopeMedium.setDisable(false);
                TextFieldAutoParamA0Medium.setDisable(false);
                TextFieldAutoParamA1Medium.setDisable(false);
                TextFieldAutoParamA2Medium.setDisable(false);
                TextFieldMaxDigitMedium.setDisable(false);
                TextFieldMaxVoltageMedium.setDisable(false);
                TextFieldFeedbackPotiMedium.setDisable(false);
                TextFieldPhotodiodePotiMedium.setDisable(false);
                break;
            case BRIGHT:
                TextFieldPulseOffsetBright.setDisable(false);
                TextFieldIntensityALCBright.setDisable(false);
                TextFieldSlopeBright.setDisable(false);
                TextFieldAutoParamA0Bright.setDisable(false);
                TextFieldAutoParamA1Bright.setDisable(false);
                TextFieldAutoParamA2Bright.setDisable(false);
                TextFieldMaxDigitBright.setDisable(false);
                TextFieldMaxVoltageBright.setDisable(false);
                TextFieldFeedbackPotiBright.setDisable(false);
                TextFieldPhotodiodePotiBright.setDisable(false);
                break;
        }
    }

    /**
     * Shows three columns unless the channel has exactly two LEDs. With two, the medium column is
     * hidden and the dark and bright widths grow from 50 to 75, so 2 × 75 and 3 × 50 both give
     * 150.
     */
    private void checkLEDModeColumns(int channel) {
        boolean split3 = ((QuantiFlashThread)getApplication().getHighLevelQueue()).getAppData().getChannelSettings(channel).ledQuantity != 2;
        double prefWidth = (split3 ? 50. : 75.);

        toggleNode(ToggleButtonMedium, split3);
        ToggleButtonDark.setPrefWidth(prefWidth);
        ToggleButtonBright.setPrefWidth(prefWidth);

        toggleNode(TextFieldPulseOffsetMedium, split3);
        TextFieldPulseOffsetDark.setPrefWidth(prefWidth);
        TextFieldPulseOffsetBright.setPrefWidth(prefWidth);

        toggleNode(TextFieldIntensityALCMedium, split3);
        TextFieldIntensityALCDark.setPrefWidth(prefWidth);
        TextFieldIntensityALCBright.setPrefWidth(prefWidth);

        toggleNode(TextFieldSlopeMedium, split3);
        TextFieldSlopeDark.setPrefWidth(prefWidth);
        TextFieldSlopeBright.setPrefWidth(prefWidth);

        toggleNode(TextFieldAutoParamA0Medium, split3);
        TextFieldAutoParamA0Dark.setPrefWidth(prefWidth);
        TextFieldAutoParamA0Bright.setPrefWidth(prefWidth);

        toggleNode(TextFieldAutoParamA1Medium, split3);
        TextFieldAutoParamA1Dark.setPrefWidth(prefWidth);
        TextFieldAutoParamA1Bright.setPrefWidth(prefWidth);

        toggleNode(TextFieldAutoParamA2Medium, split3);
        TextFieldAutoParamA2Dark.setPrefWidth(prefWidth);
        TextFieldAutoParamA2Bright.setPrefWidth(prefWidth);

        toggleNode(TextFieldMaxDigitMedium, split3);
        TextFieldMaxDigitDark.setPrefWidth(prefWidth);
        TextFieldMaxDigitBright.setPrefWidth(prefWidth);

        toggleNode(TextFieldMaxVoltageMedium, split3);
        TextFieldMaxVoltageDark.setPrefWidth(prefWidth);
        TextFieldMaxVoltageBright.setPrefWidth(prefWidth);

        toggleNode(TextFieldFeedbackPotiMedium, split3);
        TextFieldFeedbackPotiDark.setPrefWidth(prefWidth);
        TextFieldFeedbackPotiBright.setPrefWidth(prefWidth);

        toggleNode(TextFieldPhotodiodePotiMedium, split3);
        TextFieldPhotodiodePotiDark.setPrefWidth(prefWidth);
        TextFieldPhotodiodePotiBright.setPrefWidth(prefWidth);
    }

    /**
     * Stores the requested mode in the model, then sends it and reads back the per-LED values
     * through sendUserValues(false). The mode is sent even when it is already active.
     */
    protected void switchToLEDMode(LEDMode value) {
        AppData appData = (AppData) getApplication().getHighLevelQueue().getAppData();
        if (!appData.getActiveChannelSettings().ledMode.get().equals(value)) {
        }
        appData.getActiveChannelSettings().ledMode.set(value);
        sendUserValues(false);
    }

    /**
     * Does nothing when no item is selected; otherwise the index is mapped to a slot and sent.
     */
    @FXML
    void ComboBoxPulseShapeAction(ActionEvent event) {
        if(ComboBoxPulseShape.getSelectionModel().getSelectedItem() != null) {
            AppData appData = (AppData) getApplication().getHighLevelQueue().getAppData();
            getApplication().log("Pulse shape: " + ComboBoxPulseShape.getSelectionModel().getSelectedItem());
            setParameter(GetSetParameter.ACTIVE_PULSE_SHAPE,
                    appData.getActivePulseSettings().activePulseShape,
                    appData.getPulseShapeSlotByIdx(ComboBoxPulseShape.getSelectionModel().getSelectedIndex())
            );
        }
    }

    /**
     * With the toggle on, the current combo index is remembered and slot -1 is sent. With it off,
     * the remembered index is reselected and its slot sent, so an index of 2 selected before
     * activation is restored afterwards.
     */
    @FXML
    void MenuServicePulseAction(ActionEvent event) {
        getApplication().log("Activate Service shape");
        AppData appData = (AppData) getApplication().getHighLevelQueue().getAppData();
        if (ToggleButtonServicePulse.isSelected()) {
            lastSelectedPulse = ComboBoxPulseShape.getSelectionModel().getSelectedIndex();
            setParameter(GetSetParameter.ACTIVE_PULSE_SHAPE, appData.getActivePulseSettings().activePulseShape, -1);
        } else {
            ComboBoxPulseShape.getSelectionModel().select(lastSelectedPulse);
            setParameter(GetSetParameter.ACTIVE_PULSE_SHAPE,
                    appData.getActivePulseSettings().activePulseShape,
                    appData.getPulseShapeSlotByIdx(ComboBoxPulseShape.getSelectionModel().getSelectedIndex())
            );
        }
    }

    /**
     * Delegates to the thread's adjustPulseOffset; the button is shown only from firmware 1.5.
     */
    @FXML
    void MenuOffsetCorrectionAction(ActionEvent event) {
        ((QuantiFlashThread)getApplication().getHighLevelQueue()).adjustPulseOffset();
    }

    /**
     * Loads a calibration license file. For each device entry whose serial matches the connected
     * device, it sends every persistent calibration authentication to the device. The chosen
     * folder is saved in the preferences when it differs from the stored one.
     */
    @FXML
    void MenuSaveAction(ActionEvent event) {
        try {
            QuantiFlashThread qft = ((QuantiFlashThread)getApplication().getHighLevelQueue());
            AppData appData = qft.getAppData();
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Open calibration license file");
            FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("License files (*.lic)", "*.lic");
            fileChooser.getExtensionFilters().add(extFilter);
            // The stored folder is used as the initial directory only if it exists.
            File initPath = new File(getApplication().getHighLevelQueue().getProperty(Const.Properties.calibrationLicensePath.name(),"")).getAbsoluteFile();
            if (initPath.exists()) {
                fileChooser.setInitialDirectory(initPath);
            }
            File fin = fileChooser.showOpenDialog(getApplication().getPrimaryStage());
            if (fin != null) {
                if (!fin.getParentFile().equals(initPath)) {
                    getApplication().getHighLevelQueue().setProperty(Const.Properties.calibrationLicensePath.name(), fin.getParent());
                    getApplication().getHighLevelQueue().savePreferences();
                }
                LicenseHandler licenseHandler = new LicenseHandler();
                licenseHandler.loadLicenseDataFromFile(fin);
                License license = licenseHandler.getLicense();
                boolean ok = false;
                // The null checks skip entries without a serial and a model without device data.
                for (Device device : license.getDevices()) {
                    if (device != null && device.getSerial() != null && appData != null && appData.device != null
                            && device.getSerial().equals(appData.device.serial.get())) {
                        for (Option option : device.getOptions()) {
                            for (Authentication authentication : option.getAuthentications()) {
                                if (authentication.getType().equals(Authentication.AuthInstanceType.CALIBRATION)
                                        && authentication.getInstance() instanceof AuthCalibration) {
                                    final AuthCalibration calibration = (AuthCalibration) authentication.getInstance();

                                    // ok becomes true for each persistent calibration
                                    // authentication found, so the error popup appears only when
                                    // none matched.
                                    if (option.getType().equals(Option.OptionType.PERSISTENT)) {
                                        ok = true;

                                        // The command carries the valid-until date from
                                        // Format.convertDate and a word that ORs the algorithm
                                        // number with the key configuration shifted left by 8, so
                                        // 2 and 1 give 2 | 256 = 258. The authentication value is
                                        // passed as bytes parsed from hex.
                                        qft.runAuthCommand(Command.SET_CALIBRATION_VALID, (short)0,
                                                new int[]{
                                                        Format.convertDate(calibration.getValidUntil()),
                                                        (calibration.getAuthAlg().getNumVal()) | (calibration.getKeyConf().getIntValue() << 8)
                                                },
                                                DatatypeConverter.parseHexBinary(authentication.getValue()), new Callback<Object, Object>() {
                                                    @Override
                                                    public Object call(Object param) {
                                                        // After the command, the validity date is read back.
                                                        // If the license date already lies in the past,
                                                        // validity is set to 0, and then validity itself is
                                                        // read back.
                                                        getApplication().getUsbThread().sendOutReport(new GetParamOutReport(GetSetParameter.CALIBRATION_VALID_UNTIL, 0));
                                                        if (calibration.getValidUntil().before(new Date())) {
                                                            getApplication().getUsbThread().sendOutReport(new SetParamOutReport(GetSetParameter.CALIBRATION_VALID, 0, 0));
                                                        }
                                                        getApplication().getUsbThread().sendOutReport(new GetParamOutReport(GetSetParameter.CALIBRATION_VALID, 0));
                                                        // Platform.runLater moves the backup dialog and the
                                                        // popup onto the JavaFX application thread, where
                                                        // JavaFX requires UI work to run.
                                                        Platform.runLater(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                CalibrationBackupAction(null);
                                                                getApplication().showPopupMessage("Calibration activated until " + calibration.getValidUntil() + "");
                                                            }
                                                        });
                                                        return null;
                                                    }
                                                });

                                    }
                                }
                            }
                        }
                    }
                }

                if (!ok) {
                    getApplication().showPopupMessage("No calibration license file for this device.");
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for a target file in the last used calibration folder, with the default name
     * "Calibration <serial> <yyyy-MM-dd HH-mm-ss>.yml", and hands it to backupCalibration. The
     * license flow also calls it, with a null event.
     */
    @FXML
    void CalibrationBackupAction(ActionEvent event) {
        getApplication().log("Calibration Backup");
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Export calibration file");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Calibration V2 yaml-file (*.yml)", "*.yml"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Calibration V2 xml-file (*.cal2.xml)", "*.cal2.xml"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Calibration V1 xml-file (*.calibration)", "*.calibration"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Correction table text-file (*.tsv, *.txt)", "*.tsv", "*.txt"));
        File calibrationPath = new File(getApplication().getHighLevelQueue().getProperty(Const.Properties.calibrationPath.name(),"")).getAbsoluteFile();
        if (calibrationPath.exists()) {
            fileChooser.setInitialDirectory(calibrationPath);
        }
        fileChooser.setInitialFileName("Calibration " + ((QuantiFlashThread)getApplication().getHighLevelQueue()).getAppData().device.serial.get() + " " + (new SimpleDateFormat("yyyy-MM-dd HH-mm-ss")).format(new Date()) + ".yml");
        File fout = fileChooser.showSaveDialog(getApplication().getPrimaryStage());
        if (fout != null) {
            if (!fout.getParentFile().equals(calibrationPath)) {
                getApplication().getHighLevelQueue().setProperty(Const.Properties.calibrationPath.name(), fout.getParent());
                getApplication().getHighLevelQueue().savePreferences();
            }
            // A name without one of the listed endings gets ".yml" appended: "cal" becomes
            // "cal.yml", while "cal.xml" and "cal.txt" stay as they are.
            if ((!fout.getName().endsWith(".yml"))
                    && (!fout.getName().endsWith(".yaml"))
                    && (!fout.getName().endsWith(".cal2.xml"))
                    && (!fout.getName().endsWith(".calibration"))
                    && (!fout.getName().endsWith(".xml"))
                    && (!fout.getName().endsWith(".tsv"))
                    && (!fout.getName().endsWith(".txt")))
            { fout = new File(fout.getAbsolutePath() + ".yml"); }
            // An existing read-only file is reported instead of written; a new or writable file is
            // passed on.
            if (fout.exists() && !fout.canWrite()) {
                getApplication().showPopupMessage("Can not save file " + fout.getAbsolutePath());
            } else {
                ((QuantiFlashThread)getApplication().getHighLevelQueue()).backupCalibration(fout, new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                getApplication().showPopupMessage("Calibration saved.");
                            }
                        });
                        return null;
                    }
                });
            }
        }
    }

    /**
     * Picks a file in any supported format and saves its folder. A readable file is passed to
     * restoreCalibration; an unreadable one is reported in a popup.
     */
    @FXML
    void CalibrationRestoreAction(ActionEvent event) {
        getApplication().log("Calibration Import");
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open calibration file");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Supported formats", "*.yml", "*.cal2.xml", "*.calibration", "*.tsv", "*.txt"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Calibration V2 yaml-file (*.yml)", "*.yml"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Calibration V2 xml-file (*.cal2.xml)", "*.cal2.xml"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Calibration V1 xml-file (*.calibration)", "*.calibration"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Correction table text-file (*.tsv, *.txt)", "*.tsv", "*.txt"));
        File calibrationPath = new File(getApplication().getHighLevelQueue().getProperty(Const.Properties.calibrationPath.name(),"")).getAbsoluteFile();
        if (calibrationPath.exists()) {
            fileChooser.setInitialDirectory(calibrationPath);
        }
        File fin = fileChooser.showOpenDialog(getApplication().getPrimaryStage());
        if (fin != null) {
            if (!fin.getParentFile().equals(calibrationPath)) {
                getApplication().getHighLevelQueue().setProperty(Const.Properties.calibrationPath.name(), fin.getParent());
                getApplication().getHighLevelQueue().savePreferences();
            }
            if (fin.canRead()) {
                ((QuantiFlashThread)getApplication().getHighLevelQueue()).restoreCalibration(fin, new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                getApplication().showPopupMessage("Calibration loaded.");
                            }
                        });
                        return null;
                    }
                });
            } else {
                getApplication().showPopupMessage("Can not read file " + fin.getAbsolutePath());
            }
        }
    }

    /**
     * Shared handler of the nine A0 to A2 fields; the event source decides which coefficient and
     * LED mode are sent to the active calibration. Each field matches a branch in only one of the
     * three chains, so one value is sent per event. An event from a source that is not a TextField
     * does nothing.
     */
    @FXML
    void AutoParamAction(ActionEvent event) {
        if (event.getSource() instanceof TextField) {
            TextField tf = (TextField) event.getSource();
            getApplication().log("AutoParam: " + tf.getText());
            AppData appData = (AppData) getApplication().getHighLevelQueue().getAppData();
            int calibration = appData.getActiveChannelSettings().activeColorCalibration.get();
            ColorCalibration colorCalibration = appData.getActiveColorCalibration();

            if (tf.equals(TextFieldAutoParamA0Dark)) {
                setLedCalibrationParameter(GetSetParameter.AUTO_PARAM_A0, calibration, LEDMode.DARK,
                        colorCalibration.getAutoParam(LEDMode.DARK).a0, TextFieldAutoParamA0Dark);
            } else if (tf.equals(TextFieldAutoParamA0Medium)) {
                setLedCalibrationParameter(GetSetParameter.AUTO_PARAM_A0, calibration, LEDMode.MEDIUM,
                        colorCalibration.getAutoParam(LEDMode.MEDIUM).a0, TextFieldAutoParamA0Medium);
            } else if (tf.equals(TextFieldAutoParamA0Bright)) {
                setLedCalibrationParameter(GetSetParameter.AUTO_PARAM_A0, calibration, LEDMode.BRIGHT,
                        colorCalibration.getAutoParam(LEDMode.BRIGHT).a0, TextFieldAutoParamA0Bright);
            }

            if (tf.equals(TextFieldAutoParamA1Dark)) {
                setLedCalibrationParameter(GetSetParameter.AUTO_PARAM_A1, calibration, LEDMode.DARK,
                        colorCalibration.getAutoParam(LEDMode.DARK).a1, TextFieldAutoParamA1Dark);
            } else if (tf.equals(TextFieldAutoParamA1Medium)) {
                setLedCalibrationParameter(GetSetParameter.AUTO_PARAM_A1, calibration, LEDMode.MEDIUM,
                        colorCalibration.getAutoParam(LEDMode.MEDIUM).a1, TextFieldAutoParamA1Medium);
            } else if (tf.equals(TextFieldAutoParamA1Bright)) {
                setLedCalibrationParameter(GetSetParameter.AUTO_PARAM_A1, calibration, LEDMode.BRIGHT,
                        colorCalibration.getAutoParam(LEDMode.BRIGHT).a1, TextFieldAutoParamA1Bright);
            }

            if (tf.equals(TextFieldAutoParamA2Dark)) {
                setLedCalibrationParameter(GetSetParameter.AUTO_PARAM_A2, calibration, LEDMode.DARK,
                        colorCalibration.getAutoParam(LEDMode.DARK).a2, TextFieldAutoParamA2Dark);
            } else if (tf.equals(TextFieldAutoParamA2Medium)) {
                setLedCalibrationParameter(GetSetParameter.AUTO_PARAM_A2, calibration, LEDMode.MEDIUM,
                        colorCalibration.getAutoParam(LEDMode.MEDIUM).a2, TextFieldAutoParamA2Medium);
            } else if (tf.equals(TextFieldAutoParamA2Bright)) {
                setLedCalibrationParameter(GetSetParameter.AUTO_PARAM_A2, calibration, LEDMode.BRIGHT,
                        colorCalibration.getAutoParam(LEDMode.BRIGHT).a2, TextFieldAutoParamA2Bright);
            }
        }
    }

    /**
     * Needs both fields filled. A time such as "14:30" that matches digits-colon-digits gets ":00"
     * appended before parsing. On success, date and time are sent separately, read back and shown
     * reformatted.
     */
    @FXML
    void CalibrationDatetimeAction(ActionEvent event) {
        if (!TextFieldCalDate.getText().isEmpty() && !TextFieldCalTime.getText().isEmpty()) {
            DateFormat formatDate = DateFormat.getDateInstance();
            DateFormat formatTime = DateFormat.getTimeInstance();
            AppData appData = ((QuantiFlashThread)getApplication().getHighLevelQueue()).getAppData();
            try {
                String strTime = TextFieldCalTime.getText();
                if (strTime.matches("^\\d+\\:\\d+$")) {
                    strTime += ":00";
                }
                Date date = formatDate.parse(TextFieldCalDate.getText());
                Date time = formatTime.parse(strTime);
                if (date != null && time != null) {
                    getApplication().getUsbThread().sendOutReport(new SetParamOutReport(GetSetParameter.CALIBRATION_DATE, 0, Format.convertDate(date)));
                    getApplication().getUsbThread().sendOutReport(new SetParamOutReport(GetSetParameter.CALIBRATION_TIME, 0, Format.convertTime(time)));
                    getApplication().getUsbThread().sendOutReport(new GetParamOutReport(GetSetParameter.CALIBRATION_DATE, 0));
                    getApplication().getUsbThread().sendOutReport(new GetParamOutReport(GetSetParameter.CALIBRATION_TIME, 0));
                    updateTextField(TextFieldCalDate, formatDate.format(date));
                    updateTextField(TextFieldCalTime, formatTime.format(time));
                } else {
                    getApplication().showPopupMessage("Date/Time Parser Error");
                    if (appData.device.calibrationDateTime.get().getTime() > 0L) {
                        updateTextField(TextFieldCalDate, formatDate.format(appData.device.calibrationDateTime.get()));
                        updateTextField(TextFieldCalTime, formatTime.format(appData.device.calibrationDateTime.get()));
                    } else {
                        TextFieldCalDate.clear();
                        TextFieldCalTime.clear();
                    }
                }
            } catch (ParseException e) {
                // On a parse error the message is shown, and the fields return to the device's
                // stored date and time, or are cleared when none is set.
                e.printStackTrace();
                getApplication().showPopupMessage(e.getMessage());
                if (appData.device.calibrationDateTime.get().getTime() > 0L) {
                    updateTextField(TextFieldCalDate, formatDate.format(appData.device.calibrationDateTime.get()));
                    updateTextField(TextFieldCalTime, formatTime.format(appData.device.calibrationDateTime.get()));
                } else {
                    TextFieldCalDate.clear();
                    TextFieldCalTime.clear();
                }
            }
        }
    }

    /**
     * Choosing a different valid channel clears the name and the three intensity fields so the old
     * channel's values are not shown, and adapts the columns. Once switchChannel reports back,
     * ManualAction runs on the JavaFX thread to load the new channel's data. Choosing the active
     * channel does nothing.
     */
    @FXML
    void ComboBoxChannelAction(ActionEvent event) {
        QuantiFlashThread qft = (QuantiFlashThread)getApplication().getHighLevelQueue();
        if (!ComboBoxChannel.getItems().isEmpty() && ComboBoxChannel.getSelectionModel().getSelectedItem() != null) {
            ChannelBaseData channel = ComboBoxChannel.getValue();
            if (channel != null) {
                int chNo = channel.channelNo;
                if (chNo >= 0 && chNo != qft.getAppData().device.activeChannel.get()) {
                    TextFieldChannelName.clear();
                    TextFieldIntensityALCDark.setText("");
                    TextFieldIntensityALCMedium.setText("");
                    TextFieldIntensityALCBright.setText("");
                    checkLEDModeColumns(chNo);
                    qft.switchChannel(chNo, new Callback<Boolean, Boolean>() {
                        @Override
                        public Boolean call(Boolean param) {
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    ManualAction(null);
                                }
                            });
                            return null;
                        }
                    });
                }
            }
        }
    }

    /**
     * Sets or clears the active channel's bit in the available-channel mask. Mask 5 (channels 0
     * and 2) with channel 1 checked gives 5 | 2 = 7; unchecking channel 2 gives 5 & ~4 = 1. The
     * mask goes to the model and the device, and both stamps are bumped so the update handler
     * redraws.
     */
    @FXML
    void ChannelAvailableAction(ActionEvent event) {
        QuantiFlashThread qft = (QuantiFlashThread)getApplication().getHighLevelQueue();
        AppData appData = qft.getAppData();
        int newChMask = appData.device.availableChannels.getBitSet();
        if (CheckBoxChannelAvailable.isSelected()) {
            newChMask |= 1 << appData.device.activeChannel.get();
        } else {
            newChMask &= (~(1 << appData.device.activeChannel.get()));
        }
        appData.device.availableChannels.setBitSet(newChMask);
        qft.getUSBThread().sendOutReport(new SetParamOutReport(GetSetParameter.AVAILABLE_CHANNELS, 0, newChMask));
        qft.getUSBThread().sendOutReport(new GetParamOutReport(GetSetParameter.AVAILABLE_CHANNELS, 0));

        appData.device.updateLastMillisec();
        appData.getActiveChannelSettings().updateLastMillisec();

    }

    /**
     * A non-empty name is stored in the model, sent as a channel block parameter and read back. An
     * empty name is refused with a popup, and the field is restored from the model.
     */
    @FXML
    void ChannelNameAction(ActionEvent event) {
        QuantiFlashThread qft = (QuantiFlashThread)getApplication().getHighLevelQueue();
        ChannelSettings channelSettings = qft.getAppData().getActiveChannelSettings();
        if (!TextFieldChannelName.getText().isEmpty()) {
            String chName = TextFieldChannelName.getText();
            channelSettings.baseData.channelName.set(chName);
            qft.getConnector().setChannelBlockParameter(GetSetParameter.CHANNEL_NAME, channelSettings.channelNo, chName);
            qft.getConnector().requestChannelBlockParameter(GetSetParameter.CHANNEL_NAME, channelSettings.channelNo);

            channelSettings.baseData.updateLastMillisec();
        } else {
            getApplication().showPopupMessage("Error Name could not be empty!");
            TextFieldChannelName.setText(channelSettings.getName());
        }
    }

    /**
     * OFF maps to 0 in linear mode and to negative infinity in dB mode. Text that is not a number
     * is logged and dropped, and an empty string leaves intensity null and returns. A value is
     * sent only when it differs from the stored one in the current scale.
     */
    @FXML
    void IntensityAction(ActionEvent event) {
        PulseSettings pulseSettings = ((AppData)getApplication().getHighLevelQueue().getAppData()).getActivePulseSettings();
        String strIntens = ComboBoxIntensity.getValue();

        if (strIntens != null) {
            Float intensity = null;
            try {
                if (strIntens.equalsIgnoreCase("OFF")) {
                    if (pulseSettings.pulseIntensityModeLinear.get())
                        intensity = 0f;
                    else
                        intensity = Float.NEGATIVE_INFINITY;
                } else if(strIntens.length() > 0) {
                    intensity = Float.parseFloat(strIntens);
                }
            } catch (NumberFormatException e) {
                getApplication().log("NumberFormatException!!!");
                return;
            }
            getApplication().log("intensity: " + intensity);
            if (intensity == null) {
                return;
            }
            if (pulseSettings.pulseIntensityModeLinear.get() && pulseSettings.pulseIntensityLinear.get() != intensity) {
                setParameter(GetSetParameter.PULSE_INTENSITY_LINEAR, pulseSettings.pulseIntensityLinear, intensity);
            } else if (!pulseSettings.pulseIntensityModeLinear.get() && pulseSettings.pulseIntensityLog.get() != intensity){
                setParameter(GetSetParameter.PULSE_INTENSITY_LOG, pulseSettings.pulseIntensityLog, intensity);
            }
        }
    }

    /**
     * Switches only the local scale to dB, swaps the list and requests the device's dB intensity
     * so the combo can show it; no set request is sent.
     */
    @FXML
    void IntensityLogAction(ActionEvent event) {
        getApplication().log("Intensity Mode DB");
        AppData appData = (AppData) getApplication().getHighLevelQueue().getAppData();
        appData.getActivePulseSettings().pulseIntensityModeLinear.set(false);
        refreshIntensityList();
        getApplication().getUsbThread().sendOutReport(new GetParamOutReport(GetSetParameter.PULSE_INTENSITY_LOG, 0));
    }

    /**
     * Linear counterpart: switches the local scale, swaps the list and requests only the linear
     * intensity.
     */
    @FXML
    void IntensityLinearAction(ActionEvent event) {
        getApplication().log("Intensity Mode Linear");
        AppData appData = (AppData) getApplication().getHighLevelQueue().getAppData();
        appData.getActivePulseSettings().pulseIntensityModeLinear.set(true);
        refreshIntensityList();
        getApplication().getUsbThread().sendOutReport(new GetParamOutReport(GetSetParameter.PULSE_INTENSITY_LINEAR, 0));
    }

    /**
     * Builds the enabled-channel mask from the list. In exclusive mode, if the device was already
     * exclusive, the old exclusive bit is merged into the stored enabled mask. The chosen item's
     * bit is then sent, ANDed with the available mask: available 0b1011 gives 8 for channel 3 and
     * 0 for channel 2. Otherwise exclusive mode ends, and channels 0 and 2 selected give 1 + 4 =
     * 5.
     */
    @FXML
    void ChannelEnableAction(ActionEvent event) {
        Log.debug("Enable Channel : exclusive: " + ListSelectorChannelsEnable.isActiveExclusiveMode() + "  selected: "
                + ListSelectorChannelsEnable.getSelected() + "  active: " + ListSelectorChannelsEnable.getActiveItems());
        System.out.println(event.getSource());
        System.out.println(event.getTarget());
        QuantiFlashThread qft = (QuantiFlashThread)getApplication().getHighLevelQueue();
        AppData appData = qft.getAppData();
        int newChMask = appData.device.enabledChannels.getBitSet();
        if (ListSelectorChannelsEnable.isActiveExclusiveMode()) {
            if (appData.device.exclusiveChannelMode.get()) {
                newChMask |= 1 << appData.device.exclusiveChannel.get();
                appData.device.enabledChannels.setBitSet(newChMask);
            }
            appData.device.exclusiveChannelMode.set(true);
            appData.device.exclusiveChannel.set(ListSelectorChannelsEnable.getExclusiveItem().channelNo);
            newChMask = appData.device.availableChannels.getBitSet() & (1 << appData.device.exclusiveChannel.get());
        } else {
            appData.device.exclusiveChannelMode.set(false);
            newChMask = 0;
            List<ChannelBaseData> channels = ListSelectorChannelsEnable.getSelected();
            for (ChannelBaseData channel : channels) {
                newChMask += 1 << channel.channelNo;
            }
            appData.device.enabledChannels.setBitSet(newChMask);
        }
        qft.getUSBThread().sendOutReport(new SetParamOutReport(GetSetParameter.ENABLED_CHANNELS, 0, newChMask));
        qft.getUSBThread().sendOutReport(new GetParamOutReport(GetSetParameter.ENABLED_CHANNELS, 0));

        // Bumping both stamps makes the update handler compare the new mask with
        // viewedEnabledChannels and refresh the list.
        appData.device.updateLastMillisec();
        appData.getActiveChannelSettings().updateLastMillisec();

    }

    /**
     * The model always takes the new trigger output. The device is sent 1 for Analog or 0 for
     * Digital and then read back, but only on firmware FW_V2_4_1413 or later; older firmware gets
     * a popup instead.
     */
    @FXML
    void TriggerAnalogAction(ActionEvent event) {
        AppData appData = ((QuantiFlashThread)getApplication().getHighLevelQueue()).getAppData();
        getApplication().log("Trigger Analog: " + CheckBoxTriggerAnalog.isSelected());
        DeviceData.TriggerOutput newTrigger = CheckBoxTriggerAnalog.isSelected() ? DeviceData.TriggerOutput.Analog : DeviceData.TriggerOutput.Digital;
        appData.device.triggerOutput.set(newTrigger);

        if (appData.device.firmware.get().leastwise(Application.FW_V2_4_1413)) {
            getApplication().getUsbThread().sendOutReport(new SetParamOutReport(GetSetParameter.TRIGGER_OUTPUT, 0, newTrigger.equals(DeviceData.TriggerOutput.Analog) ? 1 : 0));
            getApplication().getUsbThread().sendOutReport(new GetParamOutReport(GetSetParameter.TRIGGER_OUTPUT, 0));
        } else {
            getApplication().showPopupMessage("USB Command not supported by Firmware!");
        }
    }

    /**
     * Runs the self-tests for the active channel on firmware 2.5 or later. The callback builds a
     * report for each available LED mode, listing value, result percentage and reference for four
     * measurements. It then asks on the JavaFX thread whether to apply the values as the new
     * reference, and sends APPLY_TEST_CHANNEL_VALUES_AS_REF for the channel only on confirmation.
     */
    @FXML
    void MenuRunChannelSelfTests(ActionEvent event) {
        QuantiFlashThread qft = (QuantiFlashThread)getApplication().getHighLevelQueue();
        if (qft.getAppData().device.firmware.get().leastwise(Application.FW_V2_5)) {
            int channel = qft.getAppData().device.activeChannel.get();
            qft.runChannelSelfTests(channel, false, true, new Callback<Boolean, Boolean>() {
                @Override
                public Boolean call(Boolean success) {
                    String ret = (success ? "Channel Self-Test successful." : "Channel Self-Test failed!");
                    String led = "";
                    ChannelSettings cs = qft.getAppData().getChannelSettings(channel);
                    for (LEDMode ledMode : cs.getAvailableLEDModes()) {
                        ChannelSettings.LedParam param = cs.getLedParam(ledMode);
                        led += "" + ledMode.name() + "\n"
                                + "  CFL Pulse Offset: " + param.valueCflPulseOffset.get()
                                + " ( " + Format.formatFloat(param.resultCflPulseOffset.get()) + "% of " + param.refCflPulseOffset.get() + ")\n"
                                + "  CFL High Offset: " + param.valueCflHighOffset.get()
                                + " ( " + Format.formatFloat(param.resultCflHighOffset.get()) + "% of " + param.refCflHighOffset.get() + ")\n"
                                + "  Feedback Max Offset: " + param.valueFeedbackMaxOffset.get()
                                + " ( " + Format.formatFloat(param.resultFeedbackMaxOffset.get()) + "% of " + param.refFeedbackMaxOffset.get() + ")\n"
                                + "  Feedback Pulse: " + param.valueFeedbackPulse.get()
                                + " ( " + Format.formatFloat(param.resultFeedbackPulse.get()) + "% of " + param.refFeedbackPulse.get() + ")\n"
                                + "";
                    }
                    final String message = ret + "\n\n" + led + "\n\n" + "Apply new values as reference?";
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            getApplication()
                                    .showPopupConfirm(
                                            message,
                                            new Callable<Boolean>() {
                                                @Override
                                                public Boolean call() throws Exception {
                                                    qft.getUSBThread().sendOutReport(new CommandOutReport(Command.APPLY_TEST_CHANNEL_VALUES_AS_REF, new int[]{
                                                            channel
                                                    }));
                                                    return true;
                                                }
                                            },
                                            null);
                        }
                    });

                    return true;
                }
            });
        }
    }

}
