/*
 * Fires HOME and SETTINGS controls of the running quantiFlash program and checks that each value
 * lands in the SimulatedDevice's parameter table and then flows back into the AppData model. The
 * tests share one program, one AppData and a list of every command the USB thread reports, which
 * tests search to see that a command such as WRITE_FLASH was sent. Helpers type into fields, press
 * buttons, confirm popups and switch device features on, and await polls until the device and the
 * model agree. State carries over between tests, so some tests first read the value they will
 * compare against.
 */
package de.talvatia.quantiflash;

import static de.talvatia.quantiflash.AppRig.*;
import static org.junit.jupiter.api.Assertions.*;

import com.codeminders.hidapi.SimulatedDevice;

import de.talvatia.gui.fx.MenuController;
import de.talvatia.hid.ICommand;
import de.talvatia.quantiflash.hid.Command;
import de.talvatia.quantiflash.hid.CommandInReport;
import de.talvatia.quantiflash.hid.GetSetParameter;
import de.talvatia.quantiflash.model.AppData;
import de.talvatia.quantiflash.model.ChannelSettings;
import de.talvatia.quantiflash.model.DeviceData;
import de.talvatia.quantiflash.model.Feature;
import de.talvatia.quantiflash.model.LEDControl;
import de.talvatia.quantiflash.model.LEDMode;
import de.talvatia.quantiflash.model.PulseSettings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.robot.Robot;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The HOME and SETTINGS jobs of the quantiFlash start, fired from their controls in the running
 * program against the device stand-in: the value must reach the stand-in's table and come back
 * into the model.
 */
class HomeSettingsJobsTest {

	static SimulatedDevice device;
	static QuantiFlashThread qft;
	static AppData data;
	/**
	 * Appended from the USB thread's listener and read from the test thread, so a copy-on-write
	 * list allows iterating while new commands arrive.
	 */
	static final List<ICommand> commands = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		device = AppRig.device();
		AppRig.start(Application.class);
		qft = qft();
		data = qft.getAppData();
		// Only CommandInReport reports are collected; other in-report types are ignored.
		qft.getUSBThread().addInReportListener(r -> {
			if (r instanceof CommandInReport) commands.add(((CommandInReport) r).getCmd());
		});
		awaitConnected();
		// The count-rate field showing 1000 confirms the HOME view has loaded the device's value
		// before any test touches it.
		await("the home view", () -> "1000".equals(fx(() -> AppRig.<TextField>node("HOME", "TextFieldCountRate").getText())));
	}

	@Test
	void intensityInDbAndLinear() throws Exception {
		PulseSettings p = data.getActivePulseSettings();
		ComboBox<String> intensity = node("HOME", "ComboBoxIntensity");
		// typed values between the presets
		type(intensity, "-12.5");
		// The typed dB value must reach the device's log slot as float bits and also come back
		// into the model.
		await("-12.5 dB", () -> dev(GetSetParameter.PULSE_INTENSITY_LOG) == -12.5f && p.pulseIntensityLog.get() == -12.5f);
		// the device keeps both units; the program reads the other one back
		await("the linear value", () -> Math.abs(p.pulseIntensityLinear.get() - 0.056234f) < 1e-6);
		assertEquals(0.056234f, dev(GetSetParameter.PULSE_INTENSITY_LINEAR), 1e-6);

		fx(() -> AppRig.<ButtonBase>node("HOME", "RadioButtonIntensityLinear").fire());
		// In linear mode the box shows the value in scientific notation with three decimals,
		// 5.623e-02.
		await("the linear value shown", () -> "5.623e-02".equals(fx(intensity::getValue)));
		type(intensity, "0.05");
		// 0.05 linear is 10·log10(0.05) ≈ -13.0103 dB, so the model's log value must land within
		// 1e-3 of it.
		await("0.05 linear", () -> dev(GetSetParameter.PULSE_INTENSITY_LINEAR) == 0.05f && Math.abs(p.pulseIntensityLog.get() + 13.0103f) < 1e-3);
		fx(() -> AppRig.<ButtonBase>node("HOME", "RadioButtonIntensityDB").fire());
		// Back in dB mode the value is shown to one decimal, -13.0.
		await("the dB value shown", () -> "-13.0".equals(fx(intensity::getValue)));
		type(intensity, "off");
		// Typing off writes negative infinity to the log slot, and the box shows OFF.
		await("off", () -> dev(GetSetParameter.PULSE_INTENSITY_LOG) == Float.NEGATIVE_INFINITY
				&& "OFF".equals(fx(intensity::getValue)));
	}

	/** Types the text into the editable box and presses Enter. */
	static void type(ComboBox<String> box, String text) throws InterruptedException {
		fx(() -> {
			box.getEditor().requestFocus();
			box.getEditor().setText(text);
		});
		// A Robot key press goes to whichever node holds focus, so Enter waits until the editor
		// has it; pressed earlier, it could reach another control.
		await("the box's focus", () -> fx(box.getEditor()::isFocused));
		fx(() -> new Robot().keyType(KeyCode.ENTER));
	}

	@Test
	void manualControlIsGatedUntilTheFeatureIsOn() throws Exception {
		PulseSettings p = data.getActivePulseSettings();
		ChannelSettings cs = data.getActiveChannelSettings();
		// Without MANUAL_CONTROL the toggle only shows the upgrade popup, so the model and the
		// device stay automatic and the offset box stays hidden.
		fx(() -> AppRig.<ButtonBase>node("HOME", "ToggleButtonManual").fire());
		await("the gate's popup", () -> popupTexts().contains("Feature not available. Please upgrade."));
		assertEquals(LEDControl.AUTOMATIC, p.ledControl.get());
		assertEquals(0, value(GetSetParameter.LED_CONTROL, 0));
		assertFalse(fx(() -> node("HOME", "VBoxPulseOffset").isVisible()));
		// Closing the popup keeps its text out of later popupTexts checks.
		closePopups();

		allow(Feature.MANUAL_CONTROL, Feature.PULSE_OFFSET);
		await("the pulse offset fields", () -> fx(() -> node("HOME", "VBoxPulseOffset").isVisible()));

		fx(() -> AppRig.<ButtonBase>node("HOME", "ToggleButtonManual").fire());
		// busySoftware must also be false, so the switch has finished before the next control is
		// fired.
		await("manual control", () -> value(GetSetParameter.LED_CONTROL, 0) == LEDControl.MANUALLY.ordinal()
				&& p.ledControl.get() == LEDControl.MANUALLY && !data.busySoftware.get());

		fx(() -> AppRig.<ButtonBase>node("HOME", "ToggleButtonBright").fire());
		// The device stores the LED mode in its own numbering, which the channel settings
		// translate.
		await("LED mode bright", () -> value(GetSetParameter.LED_MODE, 0) == cs.translateHIDParamLedMode(LEDMode.BRIGHT)
				&& cs.ledMode.get() == LEDMode.BRIGHT);

		enter("HOME", "TextFieldIntensityALCBright", "1234");
		await("the manual intensity", () -> value(GetSetParameter.MANUAL_INTENSITY, 0) == 1234
				&& cs.getPulseIntensityProperty(LEDMode.BRIGHT).get() == 1234);

		enter("HOME", "TextFieldPulseOffsetBright", "77");
		// The pulse offset is keyed by the translated channel 0 and LED mode shifted into the
		// second byte; for example, a translated 2 gives subkey 0x200.
		int offsetSubkey = qft.getConnector().translateChannelSubKeyLedMode(0, LEDMode.BRIGHT) << 8;
		await("the pulse offset", () -> value(GetSetParameter.PULSE_OFFSET, offsetSubkey) == 77
				&& cs.getPulseOffsetProperty(LEDMode.BRIGHT).get() == 77);

		fx(() -> AppRig.<ButtonBase>node("HOME", "ToggleButtonAutomatic").fire());
		await("automatic control", () -> value(GetSetParameter.LED_CONTROL, 0) == LEDControl.AUTOMATIC.ordinal()
				&& p.ledControl.get() == LEDControl.AUTOMATIC && !data.busySoftware.get());
	}

	@Test
	void calibrationDateIsRedOnlyWhileTheCalibrationIsInvalid() throws Exception {
		TextField date = node("HOME", "TextFieldDate");
		device.setValue(GetSetParameter.CALIBRATION_VALID.getNumVal(), 0, 0);
		// After three reads of the invalid state the date field must carry the error style, and a
		// single read of the valid state must remove it.
		for (int i = 0; i < 3; i++) readCalibrationValid();
		assertTrue(fx(() -> date.getStyleClass().contains("error")));
		device.setValue(GetSetParameter.CALIBRATION_VALID.getNumVal(), 0, 1);
		readCalibrationValid();
		assertFalse(fx(() -> date.getStyleClass().contains("error")));
	}

	@Test
	void pulseSettingsAndSaveReachTheDevice() throws Exception {
		PulseSettings p = data.getActivePulseSettings();
		enter("HOME", "TextFieldCountRate", "2000");
		// The duration field takes a value the device stores 1000 times larger: 7.5 becomes 7500.
		enter("HOME", "TextFieldPulseDuration", "7.5");
		enter("HOME", "TextFieldTriggerIntensity", "120");
		await("count rate, duration and trigger intensity", () -> value(GetSetParameter.COUNT_RATE, 0) == 2000
				&& value(GetSetParameter.PULSE_DURATION, 0) == 7500 && value(GetSetParameter.TRIGGER_INTENSITY, 0) == 120
				&& p.countRate.get() == 2000 && p.pulseDuration.get() == 7500 && p.triggerIntensity.get() == 120);

		// The device's shape is changed to 3 outside the program; clearing the selection first
		// makes choosing Gauss a real change, which must write slot 0 back.
		device.setValue(GetSetParameter.ACTIVE_PULSE_SHAPE.getNumVal(), 0, 3);
		ComboBox<String> shape = node("HOME", "ComboBoxPulseShape");
		fx(() -> {
			shape.getSelectionModel().clearSelection();
			shape.getSelectionModel().select("Gauss");
		});
		await("the pulse shape's slot", () -> value(GetSetParameter.ACTIVE_PULSE_SHAPE, 0) == 0);

		// Finds the button by its text instead of an id.
		fire("HOME", "Save");
		await("WRITE_FLASH", () -> commands.contains(Command.WRITE_FLASH));
	}

	@Test
	void outOfRangeAndEmptyFieldsAreAnswered() throws Exception {
		PulseSettings p = data.getActivePulseSettings();
		int rate = value(GetSetParameter.COUNT_RATE, 0);
		// 60000 lies outside what the device accepts, so the device answers with a parameter error
		// that the program shows as a popup.
		enter("HOME", "TextFieldCountRate", "60000");
		await("the device's parameter error", () -> popupTexts().contains("Parameter Error: invalid value 60000 for Count Rate."));
		// The field and the model both return to the rate read before the attempt.
		await("the old count rate", () -> p.countRate.get() == rate
				&& ("" + rate).equals(fx(() -> AppRig.<TextField>node("HOME", "TextFieldCountRate").getText())));
		assertEquals(rate, value(GetSetParameter.COUNT_RATE, 0));
		closePopups();

		// an empty field sends nothing; UP on it steps from 0
		int trigger = value(GetSetParameter.TRIGGER_INTENSITY, 0);
		TextField field = node("HOME", "TextFieldTriggerIntensity");
		// An empty entry sends nothing, so the device keeps its trigger; UP in the focused field
		// then steps from 0 to 1.
		enter("HOME", "TextFieldTriggerIntensity", "");
		fx(() -> field.requestFocus());
		await("the field's focus", () -> fx(field::isFocused));
		fx(() -> new Robot().keyType(KeyCode.UP));
		await("the stepped trigger intensity", () -> value(GetSetParameter.TRIGGER_INTENSITY, 0) == 1
				&& p.triggerIntensity.get() == 1);
		// If the old value had been 1, the await above would pass without any write.
		assertNotEquals(1, trigger);
	}

	@Test
	void externalTriggerIsGatedUntilTheFeatureIsOn() throws Exception {
		assertFalse(fx(() -> node("HOME", "CheckBoxTriggerExtern").isVisible()));
		allow(Feature.EXTERNAL_TRIGGER_INPUT);
		await("the trigger box", () -> fx(() -> node("HOME", "CheckBoxTriggerExtern").isVisible()));
		// Checking the box selects the external source, value 1, and disables the count-rate
		// field.
		fx(() -> AppRig.<CheckBox>node("HOME", "CheckBoxTriggerExtern").fire());
		await("external trigger", () -> value(GetSetParameter.TRIGGER_SOURCE, 0) == 1
				&& data.device.triggerSource.get() == DeviceData.TriggerSource.External
				&& fx(() -> node("HOME", "TextFieldCountRate").isDisabled()));
		fx(() -> AppRig.<CheckBox>node("HOME", "CheckBoxTriggerExtern").fire());
		await("internal trigger", () -> value(GetSetParameter.TRIGGER_SOURCE, 0) == 0
				&& !fx(() -> node("HOME", "TextFieldCountRate").isDisabled()));
	}

	@Test
	void offsetCorrectionAndScanRunOnTheDevice() throws Exception {
		fx(() -> AppRig.<ButtonBase>node("HOME", "ButtonOffsetCorrection").fire());
		await("the busy popup", () -> popupTexts().contains("Adjust current pulse offset\nPlease wait..."));
		// The busy popup must close only once ADJUST_PULSE_OFFSET_CURRENT_INTENSITY has been
		// reported.
		await("the end of the correction", () -> commands.contains(Command.ADJUST_PULSE_OFFSET_CURRENT_INTENSITY)
				&& !popupTexts().contains("Adjust current pulse offset\nPlease wait..."));

		// the scan result of the device: 2 offsets to optimize
		device.setValue(GetSetParameter.SCAN_RESULT.getNumVal(), 0, 2);
		fx(() -> AppRig.<ButtonBase>node("HOME", "ButtonOffsetScan").fire());
		// The question's text carries the device's scan result, here 2.
		await("the scan's question", () -> popupTexts().contains("2 offset(s) should be optimized. Continue?"));
		device.setValue(GetSetParameter.SCAN_RESULT.getNumVal(), 0, 0);
		confirm();
		// After OK the program must send ADJUST_PULSE_OFFSET_ALL_INTENSITIES.
		await("the adjustment of all offsets", () -> commands.contains(Command.ADJUST_PULSE_OFFSET_ALL_INTENSITIES));
	}

	@Test
	void displaySettingsReachTheDevice() throws Exception {
		ComboBox<String> brightness = node("SETTINGS", "ComboBoxDisplayIntensity");
		ComboBox<String> timer = node("SETTINGS", "ComboBoxResetTimer");
		// Choosing OFF for the reset timer writes 10000 to both the device and the model.
		fx(() -> brightness.getSelectionModel().select("80"));
		fx(() -> timer.getSelectionModel().select("OFF"));
		await("display brightness and reset timer", () -> value(GetSetParameter.DISPLAY_INTENSITY, 0) == 80
				&& value(GetSetParameter.RESET_TIMER, 0) == 10000
				&& data.device.displayIntensity.get() == 80 && data.device.resetTimer.get() == 10000);
	}

	@Test
	void factoryResetAndUserOffsetResetAfterConfirm() throws Exception {
		fx(() -> AppRig.<ButtonBase>node("SETTINGS", "ButtonFactoryReset").fire());
		await("the factory reset's question", () -> popupTexts().contains("Factory Reset will be remove all user parameters,\ncustom pulses and additional features on device!"));
		// Nothing is sent until the question is confirmed.
		assertFalse(commands.contains(Command.WRITE_DEFAULTS));
		confirm();
		await("WRITE_DEFAULTS", () -> commands.contains(Command.WRITE_DEFAULTS));

		// A user offset delta of 9 is placed at subkey 0x01000000, so the reset has something to
		// clear.
		device.setValue(GetSetParameter.USER_PULSE_OFFSET_DELTA.getNumVal(), 0x01000000, 9);
		// WRITE_FLASH commands are counted first, so a new one can be told apart from earlier
		// tests' saves.
		long flashes = commands.stream().filter(Command.WRITE_FLASH::equals).count();
		fx(() -> AppRig.<ButtonBase>node("SETTINGS", "ButtonResetUserOffsets").fire());
		await("the reset's question", () -> popupTexts().contains("Reset will be remove all user offset corrections on device!"));
		confirm();
		await("cleared user offsets written to flash", () -> value(GetSetParameter.USER_PULSE_OFFSET_DELTA, 0x01000000) == 0
				&& commands.stream().filter(Command.WRITE_FLASH::equals).count() > flashes);
	}

	@Test
	void calibrationTableAndCurrentRangeAreGatedUntilTheFeatureIsOn() throws Exception {
		ChannelSettings cs = data.getActiveChannelSettings();
		assertFalse(fx(() -> node("SETTINGS", "VBoxSettingsFeatureToggleCal").isVisible()));
		assertFalse(fx(() -> node("SETTINGS", "VBoxSettingsFeatureSetCurrentFlRange").isVisible()));
		allow(Feature.TOGGLE_CORRECTION_TABLE, Feature.SET_CURRENT_FL_RANGE);
		await("the feature's settings", () -> fx(() -> node("SETTINGS", "VBoxSettingsFeatureToggleCal").isVisible()
				&& node("SETTINGS", "VBoxSettingsFeatureSetCurrentFlRange").isVisible()
				&& !node("SETTINGS", "CheckBoxActiveCalibrationTable").isDisabled()));

		fx(() -> AppRig.<CheckBox>node("SETTINGS", "CheckBoxActiveCalibrationTable").fire());
		// Checking the box activates the table, written as 255 to the device and the model.
		await("the active correction table", () -> value(GetSetParameter.CALIB_TABLE_ACTIVE, 0) == 255
				&& cs.calibTable.get().active == 255);
		enter("SETTINGS", "TextFieldMinValidCurrentFl", "100");
		enter("SETTINGS", "TextFieldMaxValidCurrentFl", "900");
		await("the valid current range", () -> value(GetSetParameter.MIN_VALID_CURRENT_FL, 0) == 100
				&& value(GetSetParameter.MAX_VALID_CURRENT_FL, 0) == 900
				&& cs.minValidCurrentFl.get() == 100 && cs.maxValidCurrentFl.get() == 900);
	}

	@Test
	void selfTestShowsTheDevicesResult() throws Exception {
		fx(() -> AppRig.<ButtonBase>node("SETTINGS", "ButtonRunSelfTests").fire());
		await("the self test's result", () -> popupTexts().contains("Self-Test successful."));
		// The self test's success popup must come with a TEST_CHANNEL command.
		assertTrue(commands.contains(Command.TEST_CHANNEL));
	}

	// ---- helpers

	/** Switches features on in the stand-in (pot n/32, bit n%32) and has the program read them again. */
	static void allow(Feature... features) throws Exception {
		// Feature n sits in word n/32 at bit n%32, for example feature 37 is bit 5 of word 1; the
		// bit is ORed into the device's current word so other features stay on, and the program is
		// then asked to read that word again.
		for (Feature f : features) {
			int pot = f.getNumVal() / 32;
			device.setValue(GetSetParameter.FEATURES_AVAILABLE.getNumVal(), pot,
					value(GetSetParameter.FEATURES_AVAILABLE, pot) | 1 << f.getNumVal() % 32);
			qft.getConnector().requestSubkeyParameter(GetSetParameter.FEATURES_AVAILABLE, pot);
		}
		// Waits until the model allows every requested feature.
		await("the features", () -> {
			for (Feature f : features) if (!data.device.isAllowedFeature(f)) return false;
			return true;
		});
	}

	/** One device update of the calibration's validity, shown before it returns. */
	static void readCalibrationValid() throws Exception {
		// A short sleep lets the clock move past the last update's time, so the strictly-greater
		// check below can only pass on a new update.
		Thread.sleep(20);
		long before = data.device.getLastUpdateMillisec();
		qft.getConnector().requestParameter(GetSetParameter.CALIBRATION_VALID);
		await("the device update", () -> data.device.getLastUpdateMillisec() > before);
		// The pause and an empty fx call give the FX thread time to show the new state before the
		// caller reads the style.
		Thread.sleep(50);
		fx(() -> null);
	}

	static int value(GetSetParameter key, int subkey) {
		// Uses the SimulatedDevice singleton, not the device field, so McLedJobsTest can call this
		// through its static import without this class's setup.
		return SimulatedDevice.get().getValue(key.getNumVal(), subkey);
	}

	static float dev(GetSetParameter key) {
		// Reinterprets the int slot's bits as a float.
		return Float.intBitsToFloat(value(key, 0));
	}

	/** Types a value into a field and presses Enter. */
	static void enter(String view, String id, String text) {
		fx(() -> {
			TextField field = node(view, id);
			field.setText(text);
			// Fires an ActionEvent directly instead of pressing a key, so unlike type no focus is
			// needed.
			field.fireEvent(new ActionEvent());
		});
	}

	/** Presses the button with this text. */
	static void fire(String view, String text) {
		// Searches every button in the view's pane and fires the first one whose text matches;
		// orElseThrow fails the test when none is found.
		fx(() -> AppRig.<MenuController>controller(view).getPane().lookupAll(".button").stream()
				.filter(n -> text.equals(((Button) n).getText())).findFirst().map(n -> {
					((Button) n).fire();
					return n;
				}).orElseThrow());
	}

	/** Presses OK in the open question. */
	static void confirm() {
		// The popup's OK button is looked up first, then fired on the FX thread.
		Button ok = popupNodes(Button.class).stream().filter(b -> "OK".equals(b.getText())).findFirst().orElseThrow();
		fx(ok::fire);
	}
}
