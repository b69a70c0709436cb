/*
 * Drives the running program against a simulated HID device to check that a service passphrase and
 * an imported feature licence are each refused without leaving user mode or adding features, and
 * that calibration backup and restore give back the same values in each file format. One setup for
 * the class starts the program and records every InReport the USB thread hands to its listener in
 * a shared list. Each test notes the list's size with count() before acting and then searches only
 * the later entries with after() and statusReadAfter(). UI steps run on the FX thread through
 * fx(), and conditions are polled with await.
 */
package de.talvatia.quantiflash.controller;

import static de.talvatia.quantiflash.AppRig.await;
import static de.talvatia.quantiflash.AppRig.button;
import static de.talvatia.quantiflash.AppRig.closePopups;
import static de.talvatia.quantiflash.AppRig.fx;
import static de.talvatia.quantiflash.AppRig.option;
import static de.talvatia.quantiflash.AppRig.popupTexts;
import static de.talvatia.quantiflash.AppRig.writeLicence;
import static org.junit.jupiter.api.Assertions.*;

import com.codeminders.hidapi.SimulatedDevice;

import de.talvatia.gui.fx.MenuController;
import de.talvatia.hid.InReport;
import de.talvatia.model.VersionNumber;
import de.talvatia.quantiflash.AccessMode;
import de.talvatia.quantiflash.AppRig;
import de.talvatia.quantiflash.Application;
import de.talvatia.quantiflash.Connector;
import de.talvatia.quantiflash.QuantiFlashThread;
import de.talvatia.quantiflash.hid.Command;
import de.talvatia.quantiflash.hid.CommandInReport;
import de.talvatia.quantiflash.hid.GetParamInReport;
import de.talvatia.quantiflash.hid.GetSetParameter;
import de.talvatia.quantiflash.model.Feature;
import de.talvatia.quantiflash.model.LEDMode;
import de.talvatia.security.AuthAlgorithm;
import de.talvatia.security.KeyConfiguration;
import de.talvatia.security.license.AuthFeature;
import de.talvatia.security.license.Authentication;
import de.talvatia.security.license.Option;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.event.ActionEvent;
import javafx.scene.control.PasswordField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Service mode and feature licences up to the device, which refuses them: the licence files are
 * made with the project's JAXB classes and hold zeros, no keys.
 */
class ServiceLicenceTest {

	/**
	 * Static, so JUnit creates one folder for the whole class, and all tests write their licence
	 * and calibration files into it.
	 */
	@TempDir
	static Path dir;

	static SimulatedDevice device;
	/**
	 * Filled from the USB thread by the listener added in start() and read by the test thread, so
	 * every access locks on the list itself; it only grows, so an index taken by count() stays
	 * valid.
	 */
	static final List<InReport> received = new ArrayList<>();
	static Application app;
	static QuantiFlashThread qft;

	@BeforeAll
	static void start() throws Exception {
		device = AppRig.device();
		app = AppRig.start(Application.class);
		qft = AppRig.qft();
		// Registered before the wait for the connection, so reports exchanged while connecting are
		// recorded as well.
		app.getUsbThread().addInReportListener(report -> {
			synchronized (received) {
				received.add(report);
			}
		});
		AppRig.awaitConnected();
	}

	@Test
	void serviceEntryIsRefusedAndTheProgramStaysInUserMode() throws Exception {
		// the second place FILE -> Service looks: <appdata>/licenses/Service.lic
		writeLicence(new File(app.getAppDataPath(), "licenses/Service.lic"), AppRig.serviceOption());

		// Looked up before the click so that the same field can be checked for visibility
		// afterwards.
		PasswordField password = AppRig.node("FILE", "TextFieldServicePwd");
		fx(() -> {
			button("FILE", "Service").fire();
			return null;
		});
		assertTrue(fx(password::isVisible), "the passphrase field is shown");
		// Reports that arrived before the passphrase is submitted are skipped by the searches
		// below.
		int from = count();
		fx(() -> {
			password.setText("passphrase");
			password.getOnAction().handle(new ActionEvent(password, password));
			return null;
		});
		// The condition needs a SYSTEM_LEVEL reply at or after from, then an LED_CONTROL read at
		// or after that reply; after() asserts cmdParam 0, so any other answer fails at once
		// instead of running into the timeout.
		await("the refusal and the status read after it", () -> after(from, Command.SYSTEM_LEVEL) >= 0
				&& statusReadAfter(after(from, Command.SYSTEM_LEVEL)));
		// A fixed pause for the program to act on the refusal before its mode and menus are
		// checked.
		Thread.sleep(300);
		fx(() -> {
			assertTrue(app.appMode.isMode(AccessMode.USER));
			assertFalse(AppRig.<MenuController>controller("SERVICE").button.isVisible(), "the SERVICE menu stays hidden");
			assertTrue(button("FILE", "Service").isVisible());
			return null;
		});
		// The device's STATUS parameter, read at index 0, must still be 0.
		assertEquals(0, device.getValue(GetSetParameter.STATUS.getNumVal(), 0));
	}

	@Test
	void featureImportIsRefusedAndLeavesTheFeatures() throws Exception {
		// A persistent option without an expiry date and a trial option that expires 24 * 3600 *
		// 1000 = 86,400,000 ms from now, each with one feature authentication for this device's
		// serial.
		Option persistent = option("MANUAL", Option.OptionType.PERSISTENT, null);
		persistent.getAuthentications().add(feature(Feature.MANUAL_CONTROL));
		Option trial = option("PULSES", Option.OptionType.TRIAL, new Date(System.currentTimeMillis() + 24L * 3600 * 1000));
		trial.getAuthentications().add(feature(Feature.CUSTOM_PULSES));
		File file = dir.resolve("features.lic").toFile();
		writeLicence(file, persistent, trial);

		int from = count();
		AppRig.choose("Open feature license file", file, () -> button("FILE", "Import license").fire());
		// Both commands must come back with cmdParam 0 after the import.
		await("both refusals", () -> after(from, Command.ACTIVATE_FEATURE) >= 0 && after(from, Command.TEMPORARY_FEATURE) >= 0);
		// Gives a FEATURES_AVAILABLE read time to arrive if one follows, so the scan below can
		// catch it.
		Thread.sleep(500);
		synchronized (received) {
			for (InReport r : received.subList(from, received.size())) {
				assertFalse(r instanceof GetParamInReport && ((GetParamInReport) r).getKey() == GetSetParameter.FEATURES_AVAILABLE,
						"no feature re-read after a refusal");
			}
		}
		// Neither a temporary feature nor either licensed feature may be present afterwards.
		assertTrue(qft.getAppData().device.temporaryFeatures.get().isEmpty());
		assertFalse(qft.getAppData().device.isAllowedFeature(Feature.MANUAL_CONTROL));
		assertFalse(qft.getAppData().device.isAllowedFeature(Feature.CUSTOM_PULSES));
	}

	/**
	 * The calibration backup and restore that the SERVICE screen and the TCP commands
	 * :calib:export/:calib:import reach, in each file format: a restored file, exported again,
	 * gives the same file.
	 */
	@Test
	void calibrationRoundTripPerFormatKeepsItsValues() throws Exception {
		// The extension chooses the format; each pass backs up the base-10 values, writes base 50
		// over them, restores the first file and backs up again, so identical texts prove the
		// restore put all base-10 values back.
		for (String name : new String[]{"c.yml", "c.cal2.xml", "c.calibration", "c.tsv"}) {
			writeCalibration(10);
			File first = dir.resolve("first-" + name).toFile();
			calibration(true, first);
			String text = new String(Files.readAllBytes(first.toPath()), StandardCharsets.UTF_8);
			// With base 10, 13 is the feedback poti and the table pulse offset (base + 3), so the
			// file holds written values.
			assertTrue(text.contains("13"), name + ":\n" + text);

			writeCalibration(50);
			calibration(false, first);
			File again = dir.resolve("again-" + name).toFile();
			calibration(true, again);
			assertEquals(text, new String(Files.readAllBytes(again.toPath()), StandardCharsets.UTF_8), name);
		}
	}

	/** Before FW 2.1 a backup holds no A0 - A2, and its restore needs none. */
	@Test
	void calibrationOfFirmwareBefore21RestoresFromItsBackup() throws Exception {
		// Kept so the finally block can restore it; the program and device are shared by all tests
		// in the class.
		VersionNumber firmware = fx(() -> qft.getAppData().device.firmware.get());
		fx(() -> {
			qft.getAppData().device.firmware.set(Application.FW_V2_0);
			return null;
		});
		try {
			writeCalibration(10);
			File file = dir.resolve("fw20.yml").toFile();
			calibration(true, file);
			// A backup made under FW_V2_0 must contain no "A0".
			assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("A0"));
			// The restore must reach its callback within the wait in calibration() even though the
			// file lacks A0 - A2.
			calibration(false, file);
		} finally {
			fx(() -> {
				qft.getAppData().device.firmware.set(firmware);
				return null;
			});
		}
	}

	/** A backup that cannot be written does not report success. */
	@Test
	void calibrationBackupIntoAMissingFolderIsNotReportedAsSaved() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		File file = dir.resolve("missing/c.yml").toFile();
		fx(() -> {
			qft.backupCalibration(file, () -> {
				done.countDown();
				return true;
			});
			return null;
		});
		// The callback must not run within five seconds, because the folder "missing" is never
		// created under dir; await returns false on timeout.
		assertFalse(done.await(5, TimeUnit.SECONDS), "success reported for " + file);
		assertFalse(file.exists());
	}

	/** A calibration table and LED parameters on channel 0, all derived from base. */
	static void writeCalibration(int base) throws Exception {
		Connector con = qft.getConnector();
		// Every LED mode gets the same values; base 10 gives pulse offset 11, photodiode poti 12,
		// feedback poti 13, max digit 14 and max voltage 10.5.
		for (LEDMode led : new LEDMode[]{LEDMode.DARK, LEDMode.MEDIUM, LEDMode.BRIGHT}) {
			con.setLedChannelParameter(GetSetParameter.PULSE_OFFSET, 0, led, base + 1);
			con.setLedChannelParameter(GetSetParameter.PHOTODIODE_POTI, 0, led, base + 2);
			con.setLedChannelParameter(GetSetParameter.FEEDBACK_POTI, 0, led, base + 3);
			con.setLedCalibrationParameter(GetSetParameter.AUTO_PARAM_MAX_DIGIT, 0, led, base + 4);
			con.setLedCalibrationParameter(GetSetParameter.AUTO_PARAM_MAX_VOLTAGE, 0, led, base + 0.5f);
		}
		// Two table lines on channel 0, filled by the loop below.
		con.setChannelParameter(GetSetParameter.CALIB_TABLE_LENGTH, 0, 2);
		// no CRC yet: the backup computes one for the new lines
		con.setChannelParameter(GetSetParameter.CALIB_TABLE_CRC, 0, 0);
		for (int i = 0; i < 2; i++) {
			con.setChannelListParameter(GetSetParameter.CALIB_TABLE_INTENSITY, 0, i, base + 10 + i);
			con.setChannelListParameter(GetSetParameter.CALIB_TABLE_PULSE_OFFSET, 0, i, base + 3);
			con.setChannelListParameter(GetSetParameter.CALIB_TABLE_PHOTODIODE_POTI, 0, i, base + 4);
			con.setChannelListParameter(GetSetParameter.CALIB_TABLE_FEEDBACK_POTI, 0, i, base + 5);
		}
		// Set last; the wait below passes once the device holds base under this parameter's
		// number.
		con.setParameter(GetSetParameter.TRIGGER_OFFSET, base);
		int trigger = GetSetParameter.TRIGGER_OFFSET.getNumVal();
		await("the calibration on the device", () -> device.getValue(trigger, 0) == base);
	}

	/**
	 * Runs a backup (true) or a restore (false) of file and waits up to 20 seconds for the
	 * callback; on timeout the message also lists the open popup texts.
	 */
	static void calibration(boolean backup, File file) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		Callable<Boolean> onDone = () -> {
			done.countDown();
			return true;
		};
		// on the FX thread, as the SERVICE screen and the TCP server call them
		fx(() -> {
			if (backup) {
				qft.backupCalibration(file, onDone);
			} else {
				qft.restoreCalibration(file, onDone);
			}
			return null;
		});
		assertTrue(done.await(20, TimeUnit.SECONDS), (backup ? "backup to " : "restore from ") + file + " " + popupTexts());
		// a restore switches to manual control, which the Home screen refuses outside SERVICE mode
		closePopups();
	}

	// ---- licence files

	static Authentication feature(Feature f) {
		// Builds a FEATURE authentication for the connected device's serial and the given feature
		// number, with HMAC_SHA256 under key configuration 0 and a fixed value.
		AuthFeature instance = new AuthFeature();
		instance.setSerial(qftSerial());
		instance.setFeatureNo(f.getNumVal());
		instance.setAuthAlg(AuthAlgorithm.HMAC_SHA256);
		instance.setKeyConf(new KeyConfiguration(0));
		Authentication a = new Authentication();
		a.setType(Authentication.AuthInstanceType.FEATURE);
		a.setInstance(instance);
		a.setValue("00000000000000000000000000000000");
		return a;
	}

	static int qftSerial() {
		// Read from the program's device model, so the licence names the simulated device's
		// serial.
		return qft.getAppData().device.serialNumber.get();
	}

	// ---- reports the stand-in sent

	static int count() {
		// The current size, used as the from index for later searches.
		synchronized (received) {
			return received.size();
		}
	}

	/** Index of the refusal (cmdParam 0) of cmd at or after from, else -1. */
	static int after(int from, Command cmd) {
		synchronized (received) {
			for (int i = from; i < received.size(); i++) {
				InReport r = received.get(i);
				if (r instanceof CommandInReport && ((CommandInReport) r).getCmd() == cmd) {
					// A matching report whose cmdParam is not 0 fails the test here instead of
					// being skipped.
					assertEquals(0, ((CommandInReport) r).getCmdParam());
					return i;
				}
			}
		}
		// -1 while the reply has not arrived yet; await keeps polling until it does.
		return -1;
	}

	/**
	 * True once a GetParamInReport for LED_CONTROL is at or after from; from must not be negative,
	 * which the && in the caller's condition ensures.
	 */
	static boolean statusReadAfter(int from) {
		synchronized (received) {
			for (int i = from; i < received.size(); i++) {
				if (received.get(i) instanceof GetParamInReport && ((GetParamInReport) received.get(i)).getKey() == GetSetParameter.LED_CONTROL) {
					return true;
				}
			}
		}
		return false;
	}
}
