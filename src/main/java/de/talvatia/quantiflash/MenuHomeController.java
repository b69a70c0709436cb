/*
 * Runs the home panel of a JavaFX tool for a USB HID flash device. FXML handlers turn user edits
 * into the shared AppData model and into parameter set/get reports to the device, sent through the
 * USB thread, the main controller or the Connector. A registered "update" callback redraws the
 * controls from that model. It compares three stored timestamps with the model's last-update
 * times, so each area is redrawn only after its data changed. Automatic and manual LED control use
 * two alternate layouts; the manual one exposes per-LED-mode intensity and pulse-offset fields.
 * While a control-mode switch is pending, busySoftware stays true until the success callback of
 * the last queued report clears it.
 */
package de.talvatia.quantiflash;

import de.talvatia.application.Log;
import de.talvatia.common.Format;
import de.talvatia.gui.fx.MenuController;
import de.talvatia.gui.fx.elements.ListSelector;
import de.talvatia.hid.CallbackOutReport;
import de.talvatia.hid.InReport;
import de.talvatia.hid.OutReport;
import de.talvatia.hid.UsbDevice;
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
import de.talvatia.quantiflash.model.Feature;
import de.talvatia.quantiflash.model.LEDControl;
import de.talvatia.quantiflash.model.LEDMode;
import de.talvatia.quantiflash.model.PulseSettings;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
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
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

/**
 * Handle the home-window UI
 */
public class MenuHomeController extends MenuController {

	@FXML
	private Label LabelID;

	@FXML
	private TextField TextFieldID;

	@FXML
	private TextField TextFieldDate;

	@FXML
	protected ToggleButton ToggleButtonAutomatic;

	@FXML
	protected ToggleButton ToggleButtonManual;

	@FXML
	private ToggleGroup ToggleGroupLEDControl;

	@FXML
	private VBox VBoxIntensityAutomatic;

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
	protected Label LabelIntensityALC;

	@FXML
	protected HBox HBoxMinMaxALC;

	// min-max information, shown for firmware 1.4 and later
	@FXML
	protected Label LabelMinMaxALC;

	@FXML
	protected HBox HBoxIntensityALC;

	@FXML
	protected TextField TextFieldIntensityALCDark;

	@FXML
	protected TextField TextFieldIntensityALCMedium;

	@FXML
	protected TextField TextFieldIntensityALCBright;

	@FXML
	private VBox VBoxPulseOffset;

	@FXML
	protected TextField TextFieldPulseOffsetDark;

	@FXML
	protected TextField TextFieldPulseOffsetMedium;

	@FXML
	protected TextField TextFieldPulseOffsetBright;

	// automatic offset correction
	@FXML
	protected Button ButtonOffsetCorrection;

	@FXML
	protected TextField TextFieldCountRate;

	@FXML
	private VBox VBoxPulseShape;

	@FXML
	protected ComboBox<String> ComboBoxPulseShape;

	@FXML
	protected TextField TextFieldPulseDuration;

	// trigger
	@FXML
	protected VBox VBoxTriggerIntensity;

	@FXML
	protected TextField TextFieldTriggerIntensity;

	@FXML
	protected Button ButtonOffsetScan;

	@FXML
	protected CheckBox CheckBoxTriggerExtern;

	// channel
	@FXML
	private VBox VBoxChannel;

	@FXML
	private ComboBox<ChannelBaseData> ComboBoxChannel;

	@FXML
	private Label LabelChannelsEnable;

	@FXML
	private ListSelector<ChannelBaseData> ListSelectorChannelsEnable;

	/**
	 * Device timestamp last drawn by the "update" handler. It starts at 0, so the first update
	 * with device data redraws calibration, capability-dependent controls and the channel-enable
	 * state.
	 */
	private long lastDeviceUpdateMillisec = 0;

	/**
	 * Channel-list timestamp last drawn. The channel block also needs the channel list to be
	 * loaded before it consumes a newer timestamp.
	 */
	private long lastChannelsUpdateMillisec = 0;

	/**
	 * Holds the larger of the pulse-settings and channel-settings timestamps from the last redraw.
	 * A change in either one triggers the settings block.
	 */
	private long lastUpdateSettingsMillisec = 0;

	/**
	 * Available-channel bit set captured when the channel combo box is filled. It stays 0 while
	 * disconnected or when no channel is listed.
	 */
	private int selectableChannels = 0;

	/**
	 * Enabled-channel bit set last pushed into the channel-enable list. In exclusive mode it is a
	 * single bit: exclusive channel 3 gives 1 << 3 = 8. It is reset to 0 whenever the list is
	 * rebuilt, so the next device redraw re-applies the selection.
	 */
	private int viewedEnabledChannels = 0;

	/**
	 * On connect it shows the device name and serial number, and enables the Automatic button only
	 * with AUTOMATIC_MODE. On disconnect it empties every device-specific control and zeroes both
	 * channel bit sets, so the next connection fills them again from scratch.
	 */
	protected void updateConnectStatus() {
		UsbDevice usb = this.getApplication().getUsbThread().getDevice();
		if (usb.isConnected()) {
			AppData fd = (AppData) this.getApplication().getHighLevelQueue().getAppData();
			// The name may still be null before device data has been read; the label then keeps
			// its previous text.
			if (fd.device.name.get() != null)
				LabelID.setText(fd.device.name.get() + " ID"); // device name
			this.TextFieldID.setText(usb.getSerialNumber()); // serial number
			this.ToggleButtonAutomatic
					.setDisable(!fd.device.hasCapability(Capability.AUTOMATIC_MODE)); // LED
																				// control
																				// mode
		}
		else {
			this.LabelID.setText("ID");
			this.TextFieldID.setText("");
			this.TextFieldDate.setText(""); // last calibration date
			// Dropping the error style here keeps an invalid-calibration mark from carrying over
			// to the next device.
			this.TextFieldDate.getStyleClass().remove("error");
			toggleNode(VBoxPulseShape, false);
			ComboBoxPulseShape.getItems().clear();
			toggleNode(VBoxChannel, false);
			this.ComboBoxChannel.getItems().clear();
			this.selectableChannels = 0;
			toggleNode(LabelChannelsEnable, false);
			toggleNode(ListSelectorChannelsEnable, false);
			this.ListSelectorChannelsEnable.clear();
			this.viewedEnabledChannels = 0;
			toggleNode(VBoxTriggerIntensity, false);
		}
	}

	/**
	 * Replaces the intensity presets with the linear or dB list, chosen by the active pulse
	 * settings' mode flag. Called when the scale radio buttons change, and from the update handler
	 * while the combo box is still empty.
	 */
	private void refreshIntensityList() {
		AppData fd = (AppData) this.getApplication().getHighLevelQueue().getAppData();
		if (fd.getActivePulseSettings().pulseIntensityModeLinear.get()) {
			ComboBoxIntensity.getItems().clear();
			ComboBoxIntensity.getItems().addAll(fd.getIntensitiesLinear());
		}
		else {
			ComboBoxIntensity.getItems().clear();
			ComboBoxIntensity.getItems().addAll(fd.getIntensitiesLog());
		}
	}

	@Override
	public void init() {
		super.init();
		AppData fd = (AppData) this.getApplication().getHighLevelQueue().getAppData();

		this.TextFieldDate.setTooltip(new Tooltip("Calibration valid until"));
		this.ToggleButtonAutomatic
				.setDisable(!fd.device.hasCapability(Capability.AUTOMATIC_MODE));
		toggleNode(LabelChannelsEnable, false);
		toggleNode(ListSelectorChannelsEnable, false);

		// Custom callback to get texts rightaligned
		this.ComboBoxIntensity.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {

			@Override
			public ListCell<String> call(ListView<String> param) {
				return new ListCell<String>() {

					@Override
					public void updateItem(String item, boolean empty) {
						super.updateItem(item, empty);

						getListView().setMinHeight(300); // HACK!
						if (item != null) {
							this.setText(item.toString());
							setAlignment(Pos.CENTER_RIGHT);
						}
					}

				};
			}
		});

		refreshIntensityList();

		// Syncs with a device that may already be connected before any handler has been
		// registered.
		updateConnectStatus();

		// Each connect hides the firmware- and feature-dependent controls. The update handler
		// shows them again once the device timestamp moves past lastDeviceUpdateMillisec.
		this.getApplication().registerUpdateHandler("connect", new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				updateConnectStatus();
				toggleNode(HBoxMinMaxALC, false);
				toggleNode(ButtonOffsetCorrection, false);
				toggleNode(ButtonOffsetScan, false);
				toggleNode(CheckBoxTriggerExtern, false);
				toggleNode(VBoxPulseOffset, false);
				return 0;
			}
		});

		// Five steps in order: grow or shrink the pulse-shape list, sync its selection, rebuild
		// the channel lists, redraw device-level controls, redraw pulse and channel settings. Each
		// step after the first two is gated by its own timestamp comparison.
		this.getApplication().registerUpdateHandler("update", new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				final AppData fd = (AppData) getApplication().getHighLevelQueue().getAppData();

				final PulseSettings p = fd.getActivePulseSettings();
				final ChannelSettings cs = fd.getActiveChannelSettings();
				final ColorCalibration cc = fd.getActiveColorCalibration();

				Log.debug("home update call: shapes " + fd.pulseShapes.size() + ", cbItems "
						+ ComboBoxPulseShape.getItems().size() + ", actShape " + p.activePulseShape.get());

				// The list only grows here. Existing positions are overwritten by index and
				// missing ones appended: with 2 items and 4 shapes, indexes 0 and 1 are set and 2
				// and 3 are added.
				if (fd.pulseShapes.size() > ComboBoxPulseShape.getItems().size()) {

					for (int i = 0; i < fd.pulseShapes.size(); i++) {
						if (i < ComboBoxPulseShape.getItems().size())
							ComboBoxPulseShape.getItems().set(i, fd.getPulseShapeByIdx(i).name);
						else
							ComboBoxPulseShape.getItems().add(fd.getPulseShapeByIdx(i).name);
					}
				}
				else if (fd.loadPulseShapesCompleted()
						&& fd.pulseShapes.size() < ComboBoxPulseShape.getItems().size()) {
					// loading device data completed
					// and less shapes available than in Combobox
					// switch to highest slot if needed
					int activePulseShapeSlot = p.activePulseShape.get();
					ComboBoxPulseShape.getItems().clear();
					for (int i = 0; i < fd.pulseShapes.size(); i++) {
						if (i < ComboBoxPulseShape.getItems().size())
							ComboBoxPulseShape.getItems().set(i, fd.getPulseShapeByIdx(i).name);
						else
							ComboBoxPulseShape.getItems().add(fd.getPulseShapeByIdx(i).name);
					}
					// The active slot is kept if the device still has a slot that high. Otherwise
					// it is reset to maxPulseShapeSlot in the model and on the device, but only on
					// a device in application mode: a bootloader does not know the parameter.
					if (activePulseShapeSlot <= fd.maxPulseShapeSlot) {
						p.activePulseShape.set(activePulseShapeSlot);
					}
					else if (fd.device.connected.get()) {
						getApplication().log("Reset Pulse shape: " + (fd.maxPulseShapeSlot));
						setParameter(GetSetParameter.ACTIVE_PULSE_SHAPE, p.activePulseShape,
								fd.maxPulseShapeSlot);
					}
				}

				// Slots are the device's shape numbers; indexes are positions in the combo box.
				// Selection is corrected only after all shapes are loaded and the active slot
				// exists. For example, active slot 5 held at index 2, with index 0 selected, leads
				// to index 2 being selected.
				if (fd.loadPulseShapesCompleted()
						&& fd.pulseShapes.containsKey((byte) p.activePulseShape.get())
						&& !p.activePulseShape.getValue()
								.equals(fd.getPulseShapeSlotByIdx(ComboBoxPulseShape.getSelectionModel().getSelectedIndex()))) {

					ComboBoxPulseShape.getSelectionModel().select(
							fd.getPulseShapeIdxBySlot((byte) p.activePulseShape.get()));
				}

				// The timestamp is stored before redrawing, so the lists are rebuilt once per
				// change to the channel data.
				if (lastChannelsUpdateMillisec < fd.device.channels.getLastUpdateMillisec()
						&& fd.device.channels.isLoaded()) {
					Log.debug("home refresh channels call");
					lastChannelsUpdateMillisec = fd.device.channels.getLastUpdateMillisec();

					// The preset list can be empty if init ran before the application data held
					// intensities; it is filled here once channel data has arrived.
					if (ComboBoxIntensity.getItems().isEmpty()) {
						refreshIntensityList();
					}

					// Single-channel devices skip this block, so the channel controls stay as the
					// disconnect or init code left them.
					if (fd.device.isMultiChannelDevice()) {
						selectableChannels = 0;
						ComboBoxChannel.getItems().clear();
						ComboBoxChannel.getItems().addAll(
								fd.device.channels.channelListByWavelength.get().values());
						// selectableChannels receives the device's bit set only when at least one
						// channel is listed; otherwise it stays 0.
						if (!ComboBoxChannel.getItems().isEmpty())
							selectableChannels = fd.device.availableChannels.getBitSet();
						toggleNode(VBoxChannel, !ComboBoxChannel.getItems().isEmpty());

						// Every channel is listed, and only channels that are both available and
						// enabled are marked selected. Zeroing viewedEnabledChannels makes the
						// device block re-apply exclusive mode and the selection on its next run.
						ListSelectorChannelsEnable.clear();
						viewedEnabledChannels = 0;
						ListSelectorChannelsEnable.addItems(fd.device.channels.channelListByWavelength.get().values());
						for (ChannelBaseData cbd : fd.device.channels.channelListByWavelength.get().values()) {
							if (fd.device.isAvailableChannel(cbd.channelNo)
									&& fd.device.isEnabledChannel(cbd.channelNo)) {
							ListSelectorChannelsEnable.addSelected(cbd);
							}
						}
						toggleNode(LabelChannelsEnable, !ListSelectorChannelsEnable.isEmpty());
						toggleNode(ListSelectorChannelsEnable, !ListSelectorChannelsEnable.isEmpty());
					}
				}

				if (lastDeviceUpdateMillisec < fd.device.getLastUpdateMillisec()) {
					lastDeviceUpdateMillisec = fd.device.getLastUpdateMillisec();

					// The date is written only for a positive timestamp. The error style follows
					// calibrationValid, marking every value other than 1.
					if (fd.device.calibrationValidUntil.get() != null) {
						DateFormat df = DateFormat.getDateInstance();
						if (fd.device.calibrationValidUntil.get().getTime() > 0) {
							TextFieldDate.setText(df.format(fd.device.calibrationValidUntil.get()));
						}
						if (fd.device.calibrationValid.get() != 1) {
							// The style-class list accepts duplicates, so the contains check keeps
							// "error" from piling up on repeated updates.
							if (!TextFieldDate.getStyleClass().contains("error")) TextFieldDate.getStyleClass().add("error");
						}
						else {
							TextFieldDate.getStyleClass().remove("error");
						}
					}

					toggleNode(HBoxMinMaxALC, fd.device.firmware.get().leastwise(Application.FW_V1_4));

					toggleNode(VBoxPulseShape, fd.device.hasCapability(Capability.PULSE_SELECTION));
					toggleNode(VBoxTriggerIntensity,
							fd.device.hasCapability(Capability.TRIGGER_OPTICAL));

					toggleNode(ButtonOffsetCorrection,
							fd.device.hasCapability(Capability.OFFSET_CORRECTION));

					toggleNode(ButtonOffsetScan,
							fd.device.hasCapability(Capability.OFFSET_CORRECTION));

					// The checkbox is shown only when the device has the capability and the
					// feature is allowed. While the source is External, the count-rate and
					// trigger-intensity fields are disabled.
					boolean extTrigger = fd.device.hasCapability(Capability.TRIGGER_EXTERN)
							&& fd.device.isAllowedFeature(Feature.EXTERNAL_TRIGGER_INPUT);
					toggleNode(CheckBoxTriggerExtern, extTrigger);
					if (extTrigger) {
						boolean external = fd.device.triggerSource.get().equals(DeviceData.TriggerSource.External);
						CheckBoxTriggerExtern.setSelected(external);

						TextFieldCountRate.setDisable(external);
						TextFieldTriggerIntensity.setDisable(external);
					}
					toggleNode(VBoxPulseOffset,
							fd.device.isAllowedFeature(Feature.PULSE_OFFSET));

					// The channel combo box follows the active channel settings. If that channel
					// is not among the items, the selection is cleared instead. The isEmpty check
					// runs first, so getValue is never compared while nothing is selected.
					if (fd.device.isMultiChannelDevice()) {
						// sync
						if (ComboBoxChannel.getSelectionModel().isEmpty()
								|| !ComboBoxChannel.getValue().equals(
										fd.getActiveChannelSettings().baseData)) {
							if (ComboBoxChannel.getItems().contains(fd.getActiveChannelSettings().baseData)) {
								ComboBoxChannel.getSelectionModel().select(
										fd.getActiveChannelSettings().baseData);
							}
							else {
								ComboBoxChannel.getSelectionModel().clearSelection();
							}
						}

						// viewedEnabledChannels is the snapshot of the enabled channels
						// currently shown to the user; refresh the view only when it differs.
						int enabled = fd.device.exclusiveChannelMode.get() ? (1 << fd.device.exclusiveChannel.get())
								: fd.device.enabledChannels.getBitSet();
						// Example: enabledChannels bit set 0b101 means channels 0 and 2. If the
						// list last showed 0b001, both channels are now marked selected and 0b101
						// is stored as the new snapshot.
						if (viewedEnabledChannels != enabled) {
							viewedEnabledChannels = enabled;

							// Exclusive mode marks exactly one item. Otherwise the exclusive
							// marking is removed and the selection is rebuilt from the enabled
							// channel numbers.
							if (fd.device.exclusiveChannelMode.get()) {
								ListSelectorChannelsEnable.setExclusiveItem(fd.getChannelSettings(
										fd.device.exclusiveChannel.get()).baseData);
							}
							else {
								ListSelectorChannelsEnable.unsetExclusiveItem();

								List<ChannelBaseData> selectedChannel = new ArrayList<>();
								List<Integer> chn = fd.device.enabledChannels.get();
								for (Integer cno : chn) {
									selectedChannel.add(fd.getChannelSettings(cno).baseData);
								}
								ListSelectorChannelsEnable.setSelected(selectedChannel);
							}
						}
					}
				}

				// The maximum of both timestamps is stored, so a later change to either settings
				// object triggers the next redraw.
				if (lastUpdateSettingsMillisec < p.getLastUpdateMillisec()
						|| lastUpdateSettingsMillisec < cs.getLastUpdateMillisec()) {

					lastUpdateSettingsMillisec = Math
							.max(p.getLastUpdateMillisec(), cs.getLastUpdateMillisec());

					// If the toggle lags behind the model, ManualAction(null) switches the layout.
					// It sees ledControl already MANUALLY, so it sends no LED_CONTROL report and
					// clears busySoftware at once.
					if (p.ledControl.get().equals(LEDControl.MANUALLY)) {
						if (!ToggleButtonManual.isSelected()) {
							ToggleButtonManual.selectedProperty().setValue(true);
							MenuHomeController.this.ManualAction(null);
						}
						ComboBoxIntensity.setDisable(true);
						RadioButtonIntensityDB.setDisable(true);
						RadioButtonIntensityLinear.setDisable(true);

						// ledParams are the values for the channel's current LED mode. The auto
						// parameters come from the active color calibration for that same mode and
						// supply the min and max digit.
						ChannelSettings.LedParam ledParams = cs.getActiveLedParams();
						CalibrationLedAutoParam caap = cc.getAutoParam(cs.ledMode.get());

						// OFF deselects all three mode buttons. DARK, MEDIUM and BRIGHT each
						// select their own button and refresh the field enabling only if that
						// button was not yet selected.
						switch (cs.ledMode.get()) {
							case OFF: {

								ToggleButtonDark.selectedProperty().setValue(
										false);
								ToggleButtonMedium.selectedProperty().setValue(
										false);
								ToggleButtonBright.selectedProperty().setValue(
										false);
								checkLEDModeFields();
							} break;
							case DARK: {
								if (!ToggleButtonDark.isSelected()) {
									ToggleButtonDark.selectedProperty().setValue(true);
									checkLEDModeFields();
								}

								// The alignment places the range text under the dark, medium or
								// bright column: left, center or right.
								LabelMinMaxALC.setAlignment(Pos.CENTER_LEFT);
								// If either limit is negative, the label is blanked and no
								// clamping takes place.
								if (caap.maxDigit.get() >= 0 &&
										caap.minDigit.get() >= 0) {
									LabelMinMaxALC.setText(""
											+ caap.minDigit.get() + "-"
											+ caap.maxDigit.get());
									// Without FULL_MANUAL_CONTROL the model digit is clamped into
									// the range. With min 10 and max 200, a digit of 250 becomes
									// 200 and a digit of 5 becomes 10. Only the property changes
									// here; no report is sent in this block.
									if (!(fd.device
											.isAllowedFeature(Feature.FULL_MANUAL_CONTROL))) {
										if (ledParams.digit.get() < caap.minDigit
												.get())
											ledParams.digit
													.set(caap.minDigit.get());
										if (ledParams.digit.get() > caap.maxDigit
												.get())
											ledParams.digit
													.set(caap.maxDigit.get());
									}
								}
								else {
									LabelMinMaxALC.setText("");
								}
								// The intensity field is rewritten only for a non-negative digit,
								// and the offset field only for a positive offset, so an offset of
								// 0 leaves that field as it is.
								if (ledParams.digit.get() >= 0) {
									updateTextField(TextFieldIntensityALCDark, "" + ledParams.digit.get());
								}
								if (ledParams.offset.get() > 0) {
									updateTextField(TextFieldPulseOffsetDark, "" + ledParams.offset.get());
								}

							} break;
							// Same steps as DARK, with centered range text and the medium fields.
							case MEDIUM: {
								if (!ToggleButtonMedium.isSelected()) {
									ToggleButtonMedium.selectedProperty().setValue(true);
									checkLEDModeFields();
								}

								LabelMinMaxALC.setAlignment(Pos.CENTER);
								if (caap.maxDigit.get() >= 0 &&
										caap.minDigit.get() >= 0) {
									LabelMinMaxALC.setText(""
											+ caap.minDigit.get() + "-"
											+ caap.maxDigit.get());
									if (!(fd.device
											.isAllowedFeature(Feature.FULL_MANUAL_CONTROL))) {
										if (ledParams.digit.get() < caap.minDigit
												.get())
											ledParams.digit
													.set(caap.minDigit.get());
										if (ledParams.digit.get() > caap.maxDigit
												.get())
											ledParams.digit
													.set(caap.maxDigit.get());
									}
								}
								else {
									LabelMinMaxALC.setText("");
								}
								if (ledParams.digit.get() >= 0) {
									updateTextField(TextFieldIntensityALCMedium, "" + ledParams.digit.get());
								}
								if (ledParams.offset.get() > 0) {
									updateTextField(TextFieldPulseOffsetMedium, "" + ledParams.offset.get());
								}
							} break;
							// Same steps as DARK, with right-aligned range text and the bright
							// fields.
							case BRIGHT: {

								if (!ToggleButtonBright.isSelected()) {
									ToggleButtonBright.selectedProperty().setValue(true);
									checkLEDModeFields();
								}
								LabelMinMaxALC.setAlignment(Pos.CENTER_RIGHT);
								if (caap.maxDigit.get() >= 0 &&
										caap.minDigit.get() >= 0) {
									LabelMinMaxALC.setText(""
											+ caap.minDigit.get() + "-"
											+ caap.maxDigit.get());
									if (!(fd.device
											.isAllowedFeature(Feature.FULL_MANUAL_CONTROL))) {
										if (ledParams.digit.get() < caap.minDigit
												.get())
											ledParams.digit
													.set(caap.minDigit.get());
										if (ledParams.digit.get() > caap.maxDigit
												.get())
											ledParams.digit
													.set(caap.maxDigit.get());
									}
								}
								else {
									LabelMinMaxALC.setText("");
								}
								if (ledParams.digit.get() >= 0) {
									updateTextField(TextFieldIntensityALCBright, "" + ledParams.digit.get());
								}
								if (ledParams.offset.get() > 0) {
									updateTextField(TextFieldPulseOffsetBright, "" + ledParams.offset.get());
								}
							} break;
						}
					}
					else if (p.ledControl.get().equals(LEDControl.AUTOMATIC)) {
						// ManualAction's counterpart: AutomaticAction(null) sees ledControl
						// already AUTOMATIC and only switches the layout.
						if (!ToggleButtonAutomatic.isSelected()) {
							ToggleButtonAutomatic.selectedProperty().setValue(true);
							MenuHomeController.this.AutomaticAction(null);
						}
						ComboBoxIntensity.setDisable(false);
						RadioButtonIntensityLinear.setDisable(false);
						RadioButtonIntensityDB.setDisable(false);

						// Text written here matches what IntensityAction parses back. The off
						// value is shown as "OFF": 0 on the linear scale, negative infinity on the
						// dB scale. Linear values get 3 decimals from FW_V2_1 on, otherwise 2; dB
						// values get 1.
						if (p.pulseIntensityModeLinear.get()) {
							// Value as linear
							RadioButtonIntensityLinear.setSelected(true);

							if (p.pulseIntensityLinear.get() == 0f) {
								ComboBoxIntensity.setValue("OFF");
							}
							else {
								if (fd.device.firmware.get().leastwise(Application.FW_V2_1))
									ComboBoxIntensity.setValue(Format.formatFloat(p.pulseIntensityLinear.get(), 3));
								else
									ComboBoxIntensity.setValue(Format.formatFloat(p.pulseIntensityLinear.get(), 2));
							}
						}
						else {
							// value in dB
							RadioButtonIntensityDB.setSelected(true);
							if (p.pulseIntensityLog.get() == Float.NEGATIVE_INFINITY) {
								ComboBoxIntensity.setValue("OFF");
							}
							else {
								ComboBoxIntensity.setValue(Format.formatFloat(p.pulseIntensityLog.get(), 1));
							}
						}
					}
					// These three fields are refreshed in both control modes.
					TextFieldCountRate.setText("" + p.countRate.get());

					// Duration is stored in thousandths. A stored 1500 is shown as 1.5 with two
					// decimals.
					TextFieldPulseDuration.setText("" + Format.formatFloat(p.pulseDuration.get() / 1000f, 2));
					TextFieldTriggerIntensity.setText("" + fd.getActivePulseSettings().triggerIntensity.get());
				}

				return 0;
			}
		});
	}

	/**
	 * The model property is written first, before anything is sent. MANUAL_INTENSITY goes through
	 * the Connector with subId masked to 0..255, so 260 becomes 4 and -1 becomes 255. Every other
	 * id becomes a SetParamOutReport sent by the main controller.
	 */
	private void setParameter(GetSetParameter id, int subId, IntegerProperty b, int i) {
		b.set(i);
		if (id.equals(GetSetParameter.MANUAL_INTENSITY)) {
			Connector conn = ((QuantiFlashThread) this.getApplication().getHighLevelQueue())
					.getConnector();
			conn.setManualIntensity(subId & 0xff, i);
		}
		else {
			((ContentMainController) this.getApplication().getMainController())
					.sendReport(new SetParamOutReport(id, subId, i));
		}
	}

	/**
	 * Device-wide parameters use sub-id 0.
	 */
	private void setParameter(GetSetParameter id, IntegerProperty b, int i) {
		setParameter(id, 0, b, i);
	}

	/**
	 * Unlike the integer version, there is no Connector route; every float parameter becomes a
	 * SetParamOutReport.
	 */
	private void setParameter(GetSetParameter id, int subId, FloatProperty b, float f) {
		b.set(f);
		((ContentMainController) this.getApplication().getMainController())
				.sendReport(new SetParamOutReport(id, subId, f));
	}

	private void setParameter(GetSetParameter id, FloatProperty b, float f) {
		setParameter(id, 0, b, f);
	}

	/**
	 * Empty text is ignored. PULSE_DURATION is read as a float, multiplied by 1000 and truncated:
	 * "1.25" gives 1250. All other ids need an integer. If Integer.parseInt fails, the error is
	 * logged and the model is left untouched, because the property is set only after parsing.
	 */
	private void setParameter(GetSetParameter id, int subId, IntegerProperty b, TextField tf) {
		try {
			if (tf.getText().length() > 0) {
				int i;
				if (id.equals(GetSetParameter.PULSE_DURATION)) {
					i = (int) (Format.parseFloat(tf.getText()) * 1000f);
				}
				else {
					i = Integer.parseInt(tf.getText());
				}
				setParameter(id, subId, b, i);
			}
		}
		catch (java.lang.NumberFormatException e) {
			this.getApplication().log("NumberFormatException!!!");
		}
	}

	private void setParameter(GetSetParameter id, IntegerProperty b, TextField tf) {
		setParameter(id, 0, b, tf);
	}

	/**
	 * Float.parseFloat takes only a dot as decimal separator, so "1,5" is logged as a format error
	 * and nothing is sent.
	 */
	private void setParameter(GetSetParameter id, int subId, FloatProperty b, TextField tf) {
		try {
			if (tf.getText().length() > 0) {
				float f = Float.parseFloat(tf.getText());
				setParameter(id, subId, b, f);
			}
		}
		catch (java.lang.NumberFormatException e) {
			this.getApplication().log("NumberFormatException!!!");
		}
	}

	private void setParameter(GetSetParameter id, FloatProperty b, TextField tf) {
		setParameter(id, 0, b, tf);
	}

	/**
	 * Same parse-then-set order as setParameter, but it passes the LED mode to the Connector so
	 * the value goes to one LED of the channel. Used for the pulse offsets.
	 */
	private void setLedChannelParameter(GetSetParameter id, int subId, LEDMode ledMode, IntegerProperty b,
			TextField tf) {
		try {
			if (tf.getText().length() > 0) {
				int i = Integer.parseInt(tf.getText());
				b.set(i);
				Connector conn = ((QuantiFlashThread) this.getApplication().getHighLevelQueue())
						.getConnector();
				conn.setLedChannelParameter(id, subId, ledMode, i);
			}
		}
		catch (java.lang.NumberFormatException e) {
			this.getApplication().log("NumberFormatException!!!");
		}
	}

	/**
	 * The button is cleared first. The update handler selects it again when it redraws the channel
	 * settings and sees DARK as the current mode.
	 */
	@FXML
	void DarkAction(ActionEvent event) {
		this.getApplication().log("Click Dark");
		ToggleButtonDark.selectedProperty().setValue(false);
		switchToLEDMode(LEDMode.DARK);
	}

	@FXML
	void MediumAction(ActionEvent event) {
		this.getApplication().log("Click Medium");
		ToggleButtonMedium.selectedProperty().setValue(false);
		switchToLEDMode(LEDMode.MEDIUM);
	}

	@FXML
	void BrightAction(ActionEvent event) {
		this.getApplication().log("Click Bright");
		ToggleButtonBright.selectedProperty().setValue(false);
		switchToLEDMode(LEDMode.BRIGHT);
	}

	/**
	 * The layout switches first, then the device. busySoftware is cleared at once if the device
	 * was already automatic; otherwise the success callback of the last queued request clears it.
	 * In service mode the switch is passed to the service controller and this method returns.
	 */
	@FXML
	void AutomaticAction(ActionEvent event) {
		AppData fd = (AppData) this.getApplication().getHighLevelQueue().getAppData();
		PulseSettings p = fd.getActivePulseSettings();
		this.getApplication().log("Click Automatic");

		LEDControl ledControl = p.ledControl.get();

		// set app layout
		fd.busySoftware.set(true);
		toggleNode(VBoxIntensityManual, false);
		toggleNode(VBoxIntensityAutomatic, true);
		LabelLEDMode.setDisable(true);
		VBoxChannel.setDisable(true);
		GroupLEDMode.setDisable(true);
		ToggleButtonDark.selectedProperty().set(false);
		ToggleButtonMedium.selectedProperty().set(false);
		ToggleButtonBright.selectedProperty().set(false);
		LabelIntensityALC.setDisable(true);
		HBoxIntensityALC.setDisable(true);

		if (!this.ToggleButtonManual.isSelected())
			this.ToggleButtonAutomatic.selectedProperty().setValue(true);

		// set device
		if (ledControl.equals(LEDControl.AUTOMATIC)) {
			// was already automatically set
			fd.busySoftware.set(false);
		}
		else {
			if (this.getApplication().appMode.isMode(AccessMode.SERVICE)) {
				MenuServiceController serviceController = (MenuServiceController) this.getApplication()
						.getApplicationController().getController("menu:SERVICE");
				if (serviceController != null) {
					serviceController.AutomaticAction(event);
					return;
				}
			}
			// The model is set before the set report goes out. The LED_CONTROL get reads the value
			// back, and both intensity scales are requested so the combo box has a value whichever
			// scale is active.
			p.ledControl.set(LEDControl.AUTOMATIC);
			this.getApplication()
					.getUsbThread()
					.sendOutReport(
							new SetParamOutReport(GetSetParameter.LED_CONTROL, 0, LEDControl.AUTOMATIC
									.ordinal()));
			this.getApplication().getUsbThread()
					.sendOutReport(new GetParamOutReport(GetSetParameter.LED_CONTROL, 0));

			this.getApplication()
					.getUsbThread()
					.sendOutReport(
							new GetParamOutReport(GetSetParameter.PULSE_INTENSITY_LINEAR, 0));

			this.getApplication()
					.getUsbThread()
					.sendOutReport(
							new GetParamOutReport(GetSetParameter.PULSE_INTENSITY_LOG, 0)
									.setOnSuccess(new CallbackOutReport() {
										@Override
										public Integer call(OutReport request, InReport response)
												throws Exception {
											// set GUI, commands completed
											fd.busySoftware.set(false);
											return null;
										}
									}));
		}
	}

	/**
	 * Without MANUAL_CONTROL, only a message is shown and the toggles are forced back to
	 * Automatic. Otherwise the layout switches, the columns are fitted to the active channel, and,
	 * unless the device is already manual, the mode, intensity, offset and calibration limits are
	 * read. A final STATUS get's success callback clears busySoftware.
	 */
	@FXML
	void ManualAction(ActionEvent event) {
		AppData fd = (AppData) this.getApplication().getHighLevelQueue().getAppData();
		Connector conn = ((QuantiFlashThread) this.getApplication().getHighLevelQueue())
				.getConnector();

		PulseSettings p = fd.getActivePulseSettings();
		LEDControl ledControl = p.ledControl.get();

		if (!fd.device.isAllowedFeature(Feature.MANUAL_CONTROL)) {
			this.getApplication().showPopupMessage("Feature not available. Please upgrade.");
			this.ToggleButtonManual.selectedProperty().setValue(false);
			this.ToggleButtonAutomatic.selectedProperty().setValue(true);
			return;
		}

		this.getApplication().log("Click Manual");

		// The channel is read once, so every request below targets the same channel even if the
		// active channel changes meanwhile.
		int channel = fd.device.activeChannel.get();

		// set app layout
		fd.busySoftware.set(true);
		toggleNode(VBoxIntensityAutomatic, false);
		toggleNode(VBoxIntensityManual, true);
		LabelLEDMode.setDisable(false);
		VBoxChannel.setDisable(false);
		GroupLEDMode.setDisable(false);
		LabelIntensityALC.setDisable(false);
		HBoxIntensityALC.setDisable(false);

		checkLEDModeColumns(channel);

		if (!this.ToggleButtonAutomatic.isSelected())
			this.ToggleButtonManual.selectedProperty().setValue(true);

		// set device
		if (ledControl.equals(LEDControl.MANUALLY)) {
			// was already manually set
			fd.busySoftware.set(false);
		}
		else {
			if (this.getApplication().appMode.isMode(AccessMode.SERVICE)) {
				MenuServiceController serviceController = (MenuServiceController) this.getApplication()
						.getApplicationController().getController("menu:SERVICE");
				if (serviceController != null) {
					serviceController.ManualAction(event);
					return;
				}
			}
			p.ledControl.set(LEDControl.MANUALLY);
			this.getApplication()
					.getUsbThread()
					.sendOutReport(
							new SetParamOutReport(GetSetParameter.LED_CONTROL, 0, LEDControl.MANUALLY
									.ordinal()));
			this.getApplication().getUsbThread()
					.sendOutReport(new GetParamOutReport(GetSetParameter.LED_CONTROL, 0));

			this.getApplication().getUsbThread()
					.sendOutReport(new GetParamOutReport(GetSetParameter.LED_MODE, channel));

			conn.requestManualIntensity(channel);

			if (fd.device.isAllowedFeature(Feature.PULSE_OFFSET)) {
				conn.requestChannelParameter(GetSetParameter.PULSE_OFFSET, channel);
			}

			// For each LED mode of the channel, the max digit and (from FW_V1_4) the min digit are
			// requested. They supply the range and clamp the update handler applies in manual
			// mode.
			for (LEDMode ledMode : fd.getChannelSettings(channel).getAvailableLEDModes()) {
				// do it for all channel's LEDs
				conn.requestLedCalibrationParameter(GetSetParameter.AUTO_PARAM_MAX_DIGIT,
						fd.getActiveChannelSettings().activeColorCalibration.get(), ledMode);

				if (fd.device.firmware.get().leastwise(Application.FW_V1_4)) {
					conn.requestLedCalibrationParameter(GetSetParameter.PARAM_MIN_DIGIT,
							fd.getActiveChannelSettings().activeColorCalibration.get(), ledMode);
				}
			}

			this.getApplication()
					.getUsbThread()
					.sendOutReport(
							new GetParamOutReport(GetSetParameter.STATUS, 0)
									.setOnSuccess(new CallbackOutReport() {
										@Override
										public Integer call(OutReport request, InReport response)
												throws Exception {
											// set GUI, commands completed
											fd.busySoftware.set(false);
											return null;
										}
									}));
		}

	}

	/**
	 * Nothing happens while disconnected, or for a null or empty value. "OFF" maps to the off
	 * value of the current scale: 0 linear, negative infinity dB. A parse failure is logged and
	 * ignored.
	 */
	@FXML
	void IntensityAction(ActionEvent event) {
		AppData fd = (AppData) this.getApplication().getHighLevelQueue().getAppData();
		PulseSettings p = fd.getActivePulseSettings();

		String s = ComboBoxIntensity.getValue();

		if (!fd.device.connected.get())
			return;
		if (s == null) {
			return;
		}

		Float intensity = null;
		try {
			if (s.equalsIgnoreCase("OFF")) {
				if (p.pulseIntensityModeLinear.get()) {
					intensity = 0f;
				}
				else {
					intensity = Float.NEGATIVE_INFINITY;
				}
			}
			else
			if (s.length() > 0) {
				intensity = Float.parseFloat(s);
			}
			else {
				return;
			}

		}
		catch (java.lang.NumberFormatException e) {
			this.getApplication().log("NumberFormatException!!!");
			return;
		}

		this.getApplication().log("intensity: " + intensity);

		// A report is sent only if the value differs from the model. With the model at 0.5,
		// picking "0.5" sends nothing.
		if (p.pulseIntensityModeLinear.get() &&
				p.pulseIntensityLinear.get() != intensity.floatValue()) {
			setParameter(GetSetParameter.PULSE_INTENSITY_LINEAR, p.pulseIntensityLinear,
					intensity.floatValue());
		}
		else if (!p.pulseIntensityModeLinear.get() &&
				p.pulseIntensityLog.get() != intensity.floatValue()) {
			setParameter(GetSetParameter.PULSE_INTENSITY_LOG, p.pulseIntensityLog,
					intensity.floatValue());
		}
	}

	/**
	 * Commas are turned into dots and written back to the field. If DARK is already the current
	 * mode, the field value is sent as manual intensity for the active channel. Otherwise the call
	 * switches to DARK, which sends this field's value if it is non-empty, or else requests the
	 * device's value.
	 */
	@FXML
	void IntensityALCDarkAction(ActionEvent event) {
		if (TextFieldIntensityALCDark.getText().contains(",")) {
			TextFieldIntensityALCDark.setText(TextFieldIntensityALCDark.getText().replace(",", "."));
		}
		this.getApplication().log("Intensity ALC Dark: " + TextFieldIntensityALCDark.getText());

		AppData fd = (AppData) this.getApplication().getHighLevelQueue().getAppData();

		if (fd.getActiveChannelSettings().ledMode.get().equals(LEDMode.DARK)) {
			setParameter(GetSetParameter.MANUAL_INTENSITY, fd.device.activeChannel.get(), fd
					.getActiveChannelSettings().getPulseIntensityProperty(LEDMode.DARK),
					TextFieldIntensityALCDark);
		}
		else {
			switchToLEDMode(LEDMode.DARK);
		}
	}

	/**
	 * Same flow as the dark field, for MEDIUM.
	 */
	@FXML
	void IntensityALCMediumAction(ActionEvent event) {
		if (TextFieldIntensityALCMedium.getText().contains(",")) {
			TextFieldIntensityALCMedium.setText(TextFieldIntensityALCMedium.getText().replace(",", "."));
		}
		this.getApplication().log("Intensity ALC Medium: " + TextFieldIntensityALCMedium.getText());

		AppData fd = (AppData) this.getApplication().getHighLevelQueue().getAppData();

		if (fd.getActiveChannelSettings().ledMode.get().equals(LEDMode.MEDIUM)) {
			setParameter(GetSetParameter.MANUAL_INTENSITY, fd.device.activeChannel.get(), fd
					.getActiveChannelSettings().getPulseIntensityProperty(LEDMode.MEDIUM),
					TextFieldIntensityALCMedium);
		}
		else {
			switchToLEDMode(LEDMode.MEDIUM);
		}
	}

	/**
	 * Same flow as the dark field, for BRIGHT.
	 */
	@FXML
	void IntensityALCBrightAction(ActionEvent event) {
		if (TextFieldIntensityALCBright.getText().contains(",")) {
			TextFieldIntensityALCBright.setText(TextFieldIntensityALCBright.getText().replace(",", "."));
		}

		this.getApplication().log("Intensity ALC Bright: " + TextFieldIntensityALCBright.getText());

		AppData fd = (AppData) this.getApplication().getHighLevelQueue().getAppData();

		if (fd.getActiveChannelSettings().ledMode.get().equals(LEDMode.BRIGHT)) {

			setParameter(GetSetParameter.MANUAL_INTENSITY, fd.device.activeChannel.get(), fd
					.getActiveChannelSettings().getPulseIntensityProperty(LEDMode.BRIGHT),
					TextFieldIntensityALCBright);
		}
		else {
			switchToLEDMode(LEDMode.BRIGHT);
		}
	}

	@FXML
	void CountRateAction(ActionEvent event) {
		this.getApplication().log("count rate: " + TextFieldCountRate.getText());
		setParameter(GetSetParameter.COUNT_RATE, ((AppData) this.getApplication()
				.getHighLevelQueue().getAppData()).getActivePulseSettings().countRate, TextFieldCountRate);

	}

	/**
	 * The selected index is mapped to its device slot before sending. A null item, as after the
	 * list is cleared, sends nothing.
	 */
	@FXML
	void ComboBoxPulseShapeAction(ActionEvent event) {
		// If empty no selection has been made.
		if (this.ComboBoxPulseShape.getSelectionModel().getSelectedItem() != null) {
			AppData fd = (AppData) this.getApplication().getHighLevelQueue().getAppData();

			this.getApplication().log(
					"Pulse shape: "
							+ this.ComboBoxPulseShape.getSelectionModel().getSelectedItem());
			setParameter(
					GetSetParameter.ACTIVE_PULSE_SHAPE,
					fd.getActivePulseSettings().activePulseShape,
					fd.getPulseShapeSlotByIdx(this.ComboBoxPulseShape.getSelectionModel()
							.getSelectedIndex()));
		}
	}

	@FXML
	void PulseDurationAction(ActionEvent event) {
		this.getApplication().log("pulse duration: " + TextFieldPulseDuration.getText());
		// Goes through the PULSE_DURATION branch of setParameter, so "0.75" is stored and sent as
		// 750.
		setParameter(GetSetParameter.PULSE_DURATION, ((AppData) this.getApplication()
				.getHighLevelQueue().getAppData()).getActivePulseSettings().pulseDuration,
				TextFieldPulseDuration);

	}

	/**
	 * The flag flips in the model, the preset list is swapped, and the current dB value is
	 * requested so the combo box can show it once the settings are redrawn.
	 */
	@FXML
	void IntensityLogAction(ActionEvent event) {
		this.getApplication().log("Intensity Mode DB");
		((AppData) this.getApplication().getHighLevelQueue().getAppData()).getActivePulseSettings().pulseIntensityModeLinear
				.set(false);
		refreshIntensityList();
		this.getApplication().getUsbThread()
				.sendOutReport(new GetParamOutReport(GetSetParameter.PULSE_INTENSITY_LOG, 0));

	}

	/**
	 * Mirror of IntensityLogAction for the linear scale.
	 */
	@FXML
	void IntensityLinearAction(ActionEvent event) {
		this.getApplication().log("Intensity Mode Linear");
		((AppData) this.getApplication().getHighLevelQueue().getAppData()).getActivePulseSettings().pulseIntensityModeLinear
				.set(true);
		refreshIntensityList();
		this.getApplication().getUsbThread()
				.sendOutReport(new GetParamOutReport(GetSetParameter.PULSE_INTENSITY_LINEAR, 0));
	}

	@FXML
	void TriggerIntensityAction(ActionEvent event) {
		this.getApplication().log("Intensity Trigger: " + TextFieldTriggerIntensity.getText());
		// After sending the trigger intensity, CURRENT_TR is requested so the device's value for
		// it is read again.
		setParameter(GetSetParameter.TRIGGER_INTENSITY, ((AppData) this.getApplication()
				.getHighLevelQueue().getAppData()).getActivePulseSettings().triggerIntensity,
				TextFieldTriggerIntensity);

		this.getApplication().getUsbThread()
				.sendOutReport(new GetParamOutReport(GetSetParameter.CURRENT_TR, 0));

	}

	@FXML
	void MenuSaveAction(ActionEvent event) {
		// Sends WRITE_FLASH with no payload.
		this.getApplication().getUsbThread()
				.sendOutReport(new CommandOutReport(Command.WRITE_FLASH, null));
	}

	@FXML
	void MenuOffsetCorrectionAction(ActionEvent event) {
		((QuantiFlashThread) this.getApplication().getHighLevelQueue()).adjustPulseOffset();
	}

	/**
	 * The callback receives a count of offsets. A positive count asks for confirmation, and
	 * confirming runs adjustAllPulseOffsets; null is passed as the popup's other action. Zero
	 * shows a message. Both popups are opened through Platform.runLater, and the callback always
	 * returns true.
	 */
	@FXML
	void MenuOffsetScanAction(ActionEvent event) {
		((QuantiFlashThread) this.getApplication().getHighLevelQueue())
				.validateAllPulseOffsets(new Callback<Integer, Boolean>() {
					@Override
					public Boolean call(final Integer optimizationRequired) {

						if (optimizationRequired > 0) {
							Platform.runLater(new Runnable() {
								// Confirm must be done in the GUI thread
								@Override
								public void run() {
									MenuHomeController.this.getApplication().showPopupConfirm(
											"" + optimizationRequired
													+ " offset(s) should be optimized. Continue?",
											new Callable<Boolean>() {
												@Override
												public Boolean call() throws Exception {

														((QuantiFlashThread) MenuHomeController.this.getApplication()
																.getHighLevelQueue()).adjustAllPulseOffsets();
														return true;

												}
											}, null);
								}
							});
						}
						else {
							Platform.runLater(new Runnable() {
								// Message must be shown in the GUI thread
								@Override
								public void run() {
									MenuHomeController.this.getApplication().showPopupMessage(
											"All offsets already optimzed.");
								}
							});
						}
						return true;
					}
				});

	}

	// ##################################################
	// LED Mode
	// ##################################################

	private void checkLEDModeFields() {
		// All six fields are disabled first, then only the pair for the current mode is enabled
		// again. OFF and any other mode leave all six disabled.
		AppData fd = (AppData) this.getApplication().getHighLevelQueue().getAppData();

		TextFieldIntensityALCDark.setDisable(true);
		TextFieldIntensityALCMedium.setDisable(true);
		TextFieldIntensityALCBright.setDisable(true);
		TextFieldPulseOffsetDark.setDisable(true);
		TextFieldPulseOffsetMedium.setDisable(true);
		TextFieldPulseOffsetBright.setDisable(true);

		switch (fd.getActiveChannelSettings().ledMode.get()) {
			case DARK: {
				TextFieldIntensityALCDark.setDisable(false);
				TextFieldPulseOffsetDark.setDisable(false);
			} break;
			case MEDIUM: {
				TextFieldIntensityALCMedium.setDisable(false);
				TextFieldPulseOffsetMedium.setDisable(false);
			} break;
			case BRIGHT: {
				TextFieldIntensityALCBright.setDisable(false);
				TextFieldPulseOffsetBright.setDisable(false);
			} break;
			default:
				break;
		}
	}

	/**
	 * A channel with exactly two LEDs hides the medium button and fields and widens the other two
	 * columns from 50 to 75. Two columns of 75 fill the same 150 as three columns of 50.
	 */
	private void checkLEDModeColumns(int activeChannel) {
		AppData fd = ((QuantiFlashThread) this.getApplication().getHighLevelQueue()).getAppData();

		// Check if we have a 2 LED channel
		boolean usemedium = fd.getChannelSettings(activeChannel).ledQuantity != 2;

		double width = usemedium ? 50d : 75d;

		toggleNode(ToggleButtonMedium, usemedium);
		ToggleButtonDark.setPrefWidth(width);
		ToggleButtonBright.setPrefWidth(width);
		toggleNode(TextFieldIntensityALCMedium, usemedium);
		TextFieldIntensityALCDark.setPrefWidth(width);
		TextFieldIntensityALCBright.setPrefWidth(width);
		toggleNode(TextFieldPulseOffsetMedium, usemedium);
		TextFieldPulseOffsetDark.setPrefWidth(width);
		TextFieldPulseOffsetBright.setPrefWidth(width);
	}

	/**
	 * The model mode is set, a set report with the device's encoding of that mode is sent, and a
	 * get reads it back. Then the mode's intensity is restored: an empty field requests the
	 * device's value, a filled one pushes the field's value. Last, the pulse offset for the mode
	 * is requested if that feature is allowed.
	 */
	protected void switchToLEDMode(LEDMode ledMode) {
		AppData fd = (AppData) this.getApplication().getHighLevelQueue().getAppData();
		Connector conn = ((QuantiFlashThread) this.getApplication().getHighLevelQueue())
				.getConnector();

		int channel = fd.device.activeChannel.get();
		PulseSettings p = fd.getActivePulseSettings();
		ChannelSettings cs = fd.getActiveChannelSettings();

		if (!cs.ledMode.get().equals(ledMode)) {
		}

		cs.ledMode.set(ledMode);

		this.getApplication().getUsbThread()
				.sendOutReport(
						new SetParamOutReport(GetSetParameter.LED_MODE, channel, cs
								.translateHIDParamLedMode(cs.ledMode.get())));
		this.getApplication().getUsbThread()
				.sendOutReport(new GetParamOutReport(GetSetParameter.LED_MODE, channel));

		// set last known Intensity for this mode
		if (cs.ledMode.get().equals(LEDMode.DARK)) {
			if (TextFieldIntensityALCDark.getText().length() == 0) {
				conn.requestManualIntensity(channel);
			}
			else {
				setParameter(GetSetParameter.MANUAL_INTENSITY, channel, cs
						.getPulseIntensityProperty(LEDMode.DARK), TextFieldIntensityALCDark);
			}
		}
		else if (cs.ledMode.get().equals(LEDMode.MEDIUM)) {
			if (TextFieldIntensityALCMedium.getText().length() == 0) {
				conn.requestManualIntensity(channel);
			}
			else {
				setParameter(GetSetParameter.MANUAL_INTENSITY, channel, cs
						.getPulseIntensityProperty(LEDMode.MEDIUM), TextFieldIntensityALCMedium);
			}
		}
		else if (cs.ledMode.get().equals(LEDMode.BRIGHT)) {
			if (TextFieldIntensityALCBright.getText().length() == 0) {
				conn.requestManualIntensity(channel);
			}
			else {
				setParameter(GetSetParameter.MANUAL_INTENSITY, channel, cs
						.getPulseIntensityProperty(LEDMode.BRIGHT), TextFieldIntensityALCBright);
			}
		}

		// read also pulse-offset !!!
		if (fd.device.isAllowedFeature(Feature.PULSE_OFFSET)) {
			LEDMode ledMode2 = cs.ledMode.get();
			conn.requestLedChannelParameter(GetSetParameter.PULSE_OFFSET,
					channel, ledMode2);

		}

	}

	@FXML
	void TriggerExternAction(ActionEvent event) {
		this.getApplication().log("Trigger Extern: " + CheckBoxTriggerExtern.isSelected());
		// External is sent as 1 and Internal as 0, and then read back with a get.
		DeviceData.TriggerSource ts = CheckBoxTriggerExtern.isSelected() ? DeviceData.TriggerSource.External
				: DeviceData.TriggerSource.Internal;
		((AppData) this.getApplication().getHighLevelQueue().getAppData()).device.triggerSource.set(ts);
		this.getApplication()
				.getUsbThread()
				.sendOutReport(
						new SetParamOutReport(GetSetParameter.TRIGGER_SOURCE, 0, ts
								.equals(DeviceData.TriggerSource.External) ? 1 : 0));
		this.getApplication().getUsbThread()
				.sendOutReport(new GetParamOutReport(GetSetParameter.TRIGGER_SOURCE, 0));
	}

	/**
	 * Nothing happens for an empty list, no selection, or a negative channel number. The rest runs
	 * only when the channel actually changes.
	 */
	@FXML
	void ComboBoxChannelAction(ActionEvent event) {
		QuantiFlashThread deviceHLQueue = (QuantiFlashThread) this.getApplication()
				.getHighLevelQueue();

		// If empty no selection has been made.
		if (ComboBoxChannel.getItems().isEmpty())
			return;
		if (ComboBoxChannel.getSelectionModel().getSelectedItem() == null)
			return;

		ChannelBaseData cbd = ComboBoxChannel.getValue();
		if (cbd == null)
			return;

		int channel = cbd.channelNo;

		if (channel < 0) {
			return;
		}

		if (channel != deviceHLQueue.getAppData().device.activeChannel.get()) {
			// The fields are cleared so a later switchToLEDMode requests the new channel's
			// intensities instead of pushing the previous channel's numbers.
			TextFieldIntensityALCDark.setText("");
			TextFieldIntensityALCMedium.setText("");
			TextFieldIntensityALCBright.setText("");

			checkLEDModeColumns(channel);

			deviceHLQueue.switchChannel(channel,
					new Callback<Boolean, Boolean>() {

						@Override
						public Boolean call(Boolean t) {
							// GUI stuff must be done in the GUI thread
							Platform.runLater(new Runnable() {

								@Override
								public void run() {
									// ManualAction runs on the GUI thread after the switch. It
									// re-lays out the manual controls, and if the device was not
									// yet manual it also switches it and reads the new channel's
									// parameters.
									MenuHomeController.this.ManualAction(null);
								}
							});
							return null;
						}
					});

		}

	}

	/**
	 * In exclusive mode, the previous exclusive channel is first merged into enabledChannels if
	 * the device was already exclusive. The value sent is availableChannels & (1 << exclusive):
	 * with available 0b0111, exclusive 2 gives 0b0100 and exclusive 3 gives 0. Otherwise the bit
	 * set is the sum of 1 << channelNo: channels 0 and 2 give 1 + 4 = 5.
	 */
	@FXML
	void ChannelEnableAction(ActionEvent event) {
		Log.debug("Enable Channel : exclusive: " + ListSelectorChannelsEnable.isActiveExclusiveMode() + "  selected: " + ListSelectorChannelsEnable.getSelected() + "  active: " + ListSelectorChannelsEnable.getActiveItems());

		System.out.println(event.getSource());
		System.out.println(event.getTarget());

		QuantiFlashThread deviceHLQueue = (QuantiFlashThread) this.getApplication().getHighLevelQueue();
		AppData fd = deviceHLQueue.getAppData();

		int enabled = fd.device.enabledChannels.getBitSet();
		int enabledBitSet = 0;
		if (ListSelectorChannelsEnable.isActiveExclusiveMode()) {

			if (fd.device.exclusiveChannelMode.get()) {
				enabled = enabled | (1 << fd.device.exclusiveChannel.get());
				fd.device.enabledChannels.setBitSet(enabled);
			}
			fd.device.exclusiveChannelMode.set(true);
			fd.device.exclusiveChannel.set(ListSelectorChannelsEnable.getExclusiveItem().channelNo);

			enabledBitSet = fd.device.availableChannels.getBitSet()
					& (1 << fd.device.exclusiveChannel.get());
		}
		else {
			fd.device.exclusiveChannelMode.set(false);
			List<ChannelBaseData> list = ListSelectorChannelsEnable.getSelected();
			for (ChannelBaseData cbd : list) {
				enabledBitSet += 1 << cbd.channelNo;
			}
			fd.device.enabledChannels.setBitSet(enabledBitSet);
		}

		// The set is followed by a get, so the model receives the device's stored enabled-channel
		// value.
		deviceHLQueue.getUSBThread().sendOutReport(
				new SetParamOutReport(GetSetParameter.ENABLED_CHANNELS, 0, enabledBitSet));

		deviceHLQueue.getUSBThread().sendOutReport(
				new GetParamOutReport(GetSetParameter.ENABLED_CHANNELS, 0));

		// Update reference to device values
		fd.device.updateLastMillisec();
		fd.getActiveChannelSettings().updateLastMillisec();
	}

	/**
	 * Only with PULSE_OFFSET allowed. If DARK is the current mode, the field is sent as the dark
	 * LED's offset for the active channel. Otherwise the call only switches to DARK and discards
	 * the typed offset.
	 */
	@FXML
	void PulseOffsetDarkAction(ActionEvent event) {
		this.getApplication().log("pulse offset dark: " + TextFieldPulseOffsetDark.getText());
		AppData fd = (AppData) this.getApplication().getHighLevelQueue().getAppData();

		if (fd.device.isAllowedFeature(Feature.PULSE_OFFSET)) {
			if (fd.getActiveChannelSettings().ledMode.get().equals(LEDMode.DARK)) {
				setLedChannelParameter(GetSetParameter.PULSE_OFFSET, fd.device.activeChannel.get(), LEDMode.DARK,
						fd.getActiveChannelSettings()
								.getPulseOffsetProperty(LEDMode.DARK), TextFieldPulseOffsetDark);
			}
			else {
				switchToLEDMode(LEDMode.DARK);
			}
		}
	}

	/**
	 * Same flow as the dark offset, for MEDIUM.
	 */
	@FXML
	void PulseOffsetMediumAction(ActionEvent event) {
		this.getApplication().log("pulse offset medium: " + TextFieldPulseOffsetMedium.getText());
		AppData fd = (AppData) this.getApplication().getHighLevelQueue().getAppData();

		if (fd.device.isAllowedFeature(Feature.PULSE_OFFSET)) {
			if (fd.getActiveChannelSettings().ledMode.get().equals(LEDMode.MEDIUM)) {
				setLedChannelParameter(GetSetParameter.PULSE_OFFSET, fd.device.activeChannel.get(), LEDMode.MEDIUM,
						fd.getActiveChannelSettings()
								.getPulseOffsetProperty(LEDMode.MEDIUM), TextFieldPulseOffsetMedium);
			}
			else {
				switchToLEDMode(LEDMode.MEDIUM);
			}
		}

	}

	/**
	 * Same flow as the dark offset, for BRIGHT.
	 */
	@FXML
	void PulseOffsetBrightAction(ActionEvent event) {
		this.getApplication().log("pulse offset bright: " + TextFieldPulseOffsetBright.getText());
		AppData fd = (AppData) this.getApplication().getHighLevelQueue().getAppData();

		if (fd.device.isAllowedFeature(Feature.PULSE_OFFSET)) {
			if (fd.getActiveChannelSettings().ledMode.get().equals(LEDMode.BRIGHT)) {
				setLedChannelParameter(GetSetParameter.PULSE_OFFSET, fd.device.activeChannel.get(), LEDMode.BRIGHT,
						fd.getActiveChannelSettings().getPulseOffsetProperty(LEDMode.BRIGHT),
						TextFieldPulseOffsetBright);
			}
			else {
				switchToLEDMode(LEDMode.BRIGHT);
			}
		}

	}

}
