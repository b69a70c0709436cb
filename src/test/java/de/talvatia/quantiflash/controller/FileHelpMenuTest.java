/*
 * Starts the program once with --debug and runs the FILE and HELP jobs against the simulated
 * device, all tests sharing the program, its QuantiFlashThread and the device. Each device test
 * first waits through awaitLoaded for a connected application, since an earlier test may leave the
 * device in the bootloader or unplugged. Jobs that need a file go through fireWithFile, which
 * fires the menu button inside AppRig.choose so the chooser gets the path. setFeature switches
 * purchased features in the device's table and makes the program read them again. The Dump
 * clipping test and the update feed test touch no device.
 */
package de.talvatia.quantiflash.controller;

import static de.talvatia.quantiflash.AppRig.await;
import static de.talvatia.quantiflash.AppRig.button;
import static de.talvatia.quantiflash.AppRig.choose;
import static de.talvatia.quantiflash.AppRig.closePopups;
import static de.talvatia.quantiflash.AppRig.fx;
import static de.talvatia.quantiflash.AppRig.popupNodes;
import static de.talvatia.quantiflash.AppRig.popupTexts;
import static org.junit.jupiter.api.Assertions.*;

import com.codeminders.hidapi.SimulatedDevice;

import de.talvatia.application.Log;
import de.talvatia.bootloader.model.Dump;
import de.talvatia.bootloader.model.dfuae.DfuAeFile;
import de.talvatia.bootloader.model.dfuae.DfuAeImage;
import de.talvatia.bootloader.model.dfuae.DfuAeImageSupplementMeta;
import de.talvatia.gui.fx.MenuController;
import de.talvatia.model.AppType;
import de.talvatia.model.VersionNumber;
import de.talvatia.model.update.Versions;
import de.talvatia.quantiflash.AppRig;
import de.talvatia.quantiflash.Application;
import de.talvatia.quantiflash.ContentMainController;
import de.talvatia.quantiflash.QuantiFlashThread;
import de.talvatia.quantiflash.hid.GetParamOutReport;
import de.talvatia.quantiflash.hid.GetSetParameter;
import de.talvatia.quantiflash.hid.WriteShapeDataInReport;
import de.talvatia.quantiflash.model.AppData;
import de.talvatia.quantiflash.model.Feature;
import de.talvatia.quantiflash.model.PulseShape;
import de.talvatia.security.AuthAlgorithm;
import de.talvatia.security.CryptBlockType;
import de.talvatia.security.CryptEncType;
import de.talvatia.security.CryptFormat;
import de.talvatia.security.KeyConfiguration;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextInputControl;

import javax.xml.bind.JAXB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The FILE and HELP jobs, fired from their buttons in the running program against the device
 * stand-in. Where a job opens a file chooser, xdotool types the file's path into it.
 */
class FileHelpMenuTest {

	@TempDir
	static Path dir;

	/**
	 * Fetched when the class loads, before start runs.
	 */
	static final SimulatedDevice device = AppRig.device();
	static Application app;
	static QuantiFlashThread qft;
	static Log.LogLevel startLevel;

	@BeforeAll
	static void start() throws Exception {
		app = AppRig.start(Application.class, "--debug");
		qft = AppRig.qft();
		// started with --debug; quiet again for the many reports of the dump
		startLevel = Log.getLogLevel();
		Log.setLogLevel(Log.LogLevel.ERROR);
	}

	@Test
	void profileSavedAndLoadedBackKeepsEveryValue() throws Exception {
		awaitLoaded();
		// Written through the connector rather than the screen; the await waits until the model
		// shows them.
		qft.getConnector().setParameter(GetSetParameter.COUNT_RATE, 2345);
		qft.getConnector().setParameter(GetSetParameter.PULSE_DURATION, 6500);
		qft.getConnector().setParameter(GetSetParameter.TRIGGER_INTENSITY, 7);
		qft.getConnector().setParameter(GetSetParameter.PULSE_INTENSITY_LOG, -12.5f);
		await("the new values", () -> qft.getAppData().getActivePulseSettings().triggerIntensity.get() == 7
				&& qft.getAppData().getActivePulseSettings().pulseIntensityLog.get() == -12.5f);
		File saved = dir.resolve("first.profile").toFile();
		fireWithFile("FILE", "Save profile", "Save profile file", saved);
		String text = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		// The saved XML must hold each value as written; the text is kept to compare with the
		// second save.
		assertTrue(text.contains("<countRate>2345</countRate>") && text.contains("<pulseDuration>6500</pulseDuration>")
				&& text.contains("<triggerIntensity>7</triggerIntensity>") && text.contains("<pulseIntensityLog>-12.5</pulseIntensityLog>"), text);

		// Different values on the device, so loading the profile has to change all four back.
		qft.getConnector().setParameter(GetSetParameter.COUNT_RATE, 1111);
		qft.getConnector().setParameter(GetSetParameter.PULSE_DURATION, 2222);
		qft.getConnector().setParameter(GetSetParameter.TRIGGER_INTENSITY, 3);
		qft.getConnector().setParameter(GetSetParameter.PULSE_INTENSITY_LOG, -20f);
		await("the other values", () -> value(GetSetParameter.PULSE_INTENSITY_LOG) == Float.floatToIntBits(-20f));
		fireWithFile("FILE", "Load profile", "Open profile file", saved);
		await("the profile on the device", () -> value(GetSetParameter.COUNT_RATE) == 2345 && value(GetSetParameter.PULSE_DURATION) == 6500
				&& value(GetSetParameter.TRIGGER_INTENSITY) == 7 && value(GetSetParameter.PULSE_INTENSITY_LOG) == Float.floatToIntBits(-12.5f));
		// Loading the profile must leave LED_CONTROL at 0.
		assertEquals(0, value(GetSetParameter.LED_CONTROL));
		await("the model", () -> qft.getAppData().getActivePulseSettings().triggerIntensity.get() == 7);

		File again = dir.resolve("again.profile").toFile();
		fireWithFile("FILE", "Save profile", "Save profile file", again);
		// A save after loading must equal the first save byte for byte, so no field is lost by
		// load and save.
		assertEquals(text, new String(Files.readAllBytes(again.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	void customPulseNeedsTheFeatureThenReachesTheDevice() throws Exception {
		awaitLoaded();
		Path csv = dir.resolve("spike.csv");
		List<String> lines = new ArrayList<>();
		// 75 points of a Gaussian peaking at 12000 on index 20 with width 6; index 26, for
		// example, gives round(12000 · e^-1) = 4415.
		for (int i = 0; i < 75; i++) {
			lines.add("" + Math.round(12000 * Math.exp(-Math.pow((i - 20) / 6.0, 2))));
		}
		Files.write(csv, lines);

		// Without CUSTOM_PULSES the button only shows the upgrade popup and no shape appears in
		// slot 1.
		setFeature(Feature.CUSTOM_PULSES, false);
		fx(() -> button("FILE", "Open pulse").fire());
		assertTrue(popupTexts().contains("Feature not available. Please upgrade."), popupTexts().toString());
		assertFalse(qft.getAppData().pulseShapes.containsKey((byte) 1));
		closePopups();

		setFeature(Feature.CUSTOM_PULSES, true);
		// Packet numbers of shape-data reports, added on the USB thread; packet 2 arriving is
		// taken as the upload having gone through.
		Set<Short> written = ConcurrentHashMap.newKeySet();
		app.getUsbThread().addInReportListener(report -> {
			if (report instanceof WriteShapeDataInReport) {
				written.add(((WriteShapeDataInReport) report).getPacket());
			}
		});
		fireWithFile("FILE", "Open pulse", "Open pulse file", csv.toFile());
		await("the shape data on the device", () -> written.contains((short) 2));
		// read back from the device after a reconnect
		device.setPlugged(false);
		await("disconnect", () -> !qft.getAppData().device.connected.get());
		device.setPlugged(true);
		awaitLoaded();
		// After the reconnect the program reads the shapes again, so slot 1 now comes from the
		// device; the name is compared after trim.
		PulseShape shape = qft.getAppData().pulseShapes.get((byte) 1);
		assertNotNull(shape);
		assertEquals("spike", shape.name.trim());
		// Index 20 is the peak, exp(0) · 12000 = 12000.
		assertEquals(12000, shape.data[20]);
		assertEquals(75, shape.numberOfPoints);
		await("the shape list", () -> fx(() -> homePulseShapes().getItems().contains(shape.name)));
	}

	@Test
	void firmwareFileForThisDeviceIsWrittenAndReported() throws Exception {
		awaitLoaded();
		VersionNumber version = new VersionNumber((byte) 2, (byte) 7, (short) 1);
		// Made for the device's own serial with nothing cut, so the update has to pass through the
		// bootloader and back.
		File file = firmwareFile("fw.dfuae", value(GetSetParameter.SERIAL), version, 0);
		fireWithFile("FILE", "Firmware update", "Open firmware update", file);
		await("the bootloader", () -> device.getMode() == AppType.BOOTLOADER);
		await("the application with the written version", () -> device.getMode() == AppType.APPLICATION
				&& qft.getConnectedAppType() == AppType.APPLICATION && qft.getAppData().device.firmware.get().getInt() == version.getInt());
		assertEquals(version.getInt(), value(GetSetParameter.FIRMWARE_VERSION));
	}

	@Test
	void firmwareFileForAnotherSerialOrTruncatedOrUnparsableIsRefused() throws Exception {
		awaitLoaded();
		int firmware = value(GetSetParameter.FIRMWARE_VERSION);
		VersionNumber version = new VersionNumber((byte) 2, (byte) 9, (short) 0);
		Path garbage = dir.resolve("garbage.dfuae");
		Files.write(garbage, "no firmware at all".getBytes(StandardCharsets.ISO_8859_1));
		// Three refused files: a serial one above the device's, the valid file with 200 bytes cut
		// off its end, and plain text that is no dfuae file.
		for (File file : Arrays.asList(firmwareFile("other.dfuae", value(GetSetParameter.SERIAL) + 1, version, 0),
				firmwareFile("truncated.dfuae", value(GetSetParameter.SERIAL), version, 200), garbage.toFile())) {
			// A restart of the device would bring a new AppData, so keeping this same object shows
			// there was none.
			AppData before = qft.getAppData();
			fireWithFile("FILE", "Firmware update", "Open firmware update", file);
			// For 1.5 s the mode is sampled every 10 ms and must stay APPLICATION throughout.
			long end = System.currentTimeMillis() + 1500;
			while (System.currentTimeMillis() < end) {
				assertEquals(AppType.APPLICATION, device.getMode(), file.getName());
				Thread.sleep(10);
			}
			assertSame(before, qft.getAppData(), file.getName() + ": the device was restarted");
			assertEquals(firmware, value(GetSetParameter.FIRMWARE_VERSION));
		}
	}

	@Test
	void dumpNeedsTheFeatureAndIsWrittenFromTheBootloader() throws Exception {
		awaitLoaded();
		setFeature(Feature.DUMP, false);
		// Hidden without DUMP; after switching it on, the program has to show the button.
		assertFalse(fx(() -> button("HELP", "Dump").isVisible()));
		setFeature(Feature.DUMP, true);
		await("the dump button", () -> fx(() -> button("HELP", "Dump").isVisible()));
		File file = dir.resolve("memory.dump").toFile();
		fireWithFile("HELP", "Dump", "Dump device", file);
		await("the bootloader", () -> device.getMode() == AppType.BOOTLOADER);
		// A wider limit, since the dump reads the whole range through the bootloader.
		await(90, "the application again", () -> device.getMode() == AppType.APPLICATION && qft.getConnectedAppType() == AppType.APPLICATION);
		Dump dump = JAXB.unmarshal(file, Dump.class);
		// The range 0x8000000 to 0x8100000 is inclusive, so the length is end - start + 1; each
		// byte is expected to equal the low byte of its address.
		assertEquals(0x8000000, dump.start);
		assertEquals(0x8100000, dump.end);
		assertEquals(dump.end - dump.start + 1, dump.data.length);
		assertEquals(dump.data.length, dump.received);
		for (int i = 0; i < dump.data.length; i++) {
			assertEquals((byte) (dump.start + i), dump.data[i], "at " + i);
		}
	}

	@Test
	void dumpStopsAtItsEndAddress() {
		// Covers 0x100 to 0x1FF inclusive, 256 bytes.
		Dump dump = new Dump(0x100, 0x1FF, (byte) 0, (byte) 0);
		byte[] piece = new byte[48];
		Arrays.fill(piece, (byte) 1);
		// Pieces start at 0x100, 0x130, 0x160, 0x190 and 0x1C0: 5 × 48 = 240 bytes, up to 0x1EF.
		for (int pos = 0x100; pos < 0x1F0; pos += 48) {
			dump.addData(pos, (byte) 48, piece);
		}
		// the last, short piece reports one byte less and still carries the byte at the end
		dump.addData(0x1F0, (byte) 15, piece);
		// 240 bytes plus the 16 from 0x1F0 to 0x1FF make 256.
		assertEquals(256, dump.received);
		assertEquals(1, dump.data[255]);
		// This piece runs past 0x1FF; neither the count nor the array may grow.
		dump.addData(0x1F8, (byte) 48, piece);
		assertEquals(256, dump.received);
		assertEquals(256, dump.data.length);
	}

	@Test
	void serviceRequestFileHoldsTheDeviceDataAndTheLog() throws Exception {
		awaitLoaded();
		fx(() -> button("HELP", "Service report").fire());
		// Fields 1 and 2 appear as subject and body in the file checked below.
		fx(() -> {
			List<TextInputControl> fields = popupNodes(TextInputControl.class);
			fields.get(1).setText("Pulses too weak");
			fields.get(2).setText("Seen since Monday.");
			return null;
		});
		File file = dir.resolve("report.request").toFile();
		// The save button is found by its text among the popup's buttons; get() throws if it is
		// missing.
		choose("Save Service Request File", file, () -> popupNodes(ButtonBase.class).stream()
				.filter(b -> "Save as File".equals(b.getText())).findFirst().get().fire());
		String serial = qft.getAppData().device.serial.get();
		// The file counts as complete once the closing root tag is there, so a half-written file
		// is never read.
		await("the request file", () -> file.exists() && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
				.endsWith("</de.talvatia.quantiflash.model.ServiceReport>"));
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(text.contains("<serial>" + serial + "</serial>") && text.contains("<subject>Pulses too weak</subject>")
				&& text.contains("<body>Seen since Monday.</body>"), text);
		// Besides the form, the report carries both data models and log lines such as received
		// Identify reports.
		assertTrue(text.contains("<appData>") && text.contains("<bootloaderData>") && text.contains("In Report: IdentifyInReport"), text);
	}

	@Test
	void aboutLogViewLogFileAndDebugOption() throws Exception {
		awaitLoaded();
		fx(() -> button("HELP", "About").fire());
		String firmware = "Firmware Version: " + qft.getAppData().device.firmware.get();
		await("the about text", () -> popupTexts().stream().anyMatch(t -> t.contains(firmware)));
		closePopups();

		ContentMainController main = (ContentMainController) app.getMainController();
		fx(() -> button("HELP", "Show log").fire());
		// Show log toggles the log area: visible after the first fire, hidden after the second.
		assertTrue(fx(() -> main.getTextAreaLog().isVisible()));
		await("the log lines", () -> fx(() -> main.getTextAreaLog().getText().contains("In Report: IdentifyInReport")));
		fx(() -> button("HELP", "Show log").fire());
		assertFalse(fx(() -> main.getTextAreaLog().isVisible()));

		// Exactly one log file under the app data path, holding logged reports and lying under the
		// user's home.
		File[] logs = new File(app.getAppDataPath(), "log").listFiles();
		assertNotNull(logs);
		assertEquals(1, logs.length);
		assertTrue(new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8).contains("In Report: IdentifyInReport"));
		assertTrue(logs[0].getPath().startsWith(System.getProperty("user.home")), logs[0].getPath());

		// The level saved in start shows that --debug set DEBUG.
		assertEquals(Log.LogLevel.DEBUG, startLevel);
	}

	@Test
	void sampleUpdateFeedReadsBack() throws Exception {
		// TestUpdates writes test-versions.xml in the working directory; finally removes it even
		// when an assertion fails.
		File feed = new File("test-versions.xml");
		try {
			new tests.TestUpdates().run();
			Versions versions = JAXB.unmarshal(feed, Versions.class);
			assertEquals(2, versions.versions.size());
			assertEquals("0.11.579", versions.versions.get(1).version.toString());
			assertEquals(2, versions.versions.get(1).packages.size());
			assertEquals("0.6.340", versions.versions.get(1).packages.get(0).dependencies.get(1).value);
		} finally {
			Files.deleteIfExists(feed.toPath());
		}
	}

	// ---- the program

	static int value(GetSetParameter key) {
		// Subkey 0 of the parameter in the device's table.
		return device.getValue(key.getNumVal(), 0);
	}

	/**
	 * Needed after a test leaves the device in the bootloader or unplugged.
	 */
	static void awaitLoaded() throws Exception {
		await("the application mode", () -> qft.getConnectedAppType() == AppType.APPLICATION);
		AppRig.awaitConnected();
	}

	/**
	 * Purchased features are switched in the stand-in's table only, then read again by the
	 * program as after entering service mode.
	 */
	static void setFeature(Feature feature, boolean on) throws Exception {
		// pot selects the table entry that holds the feature's bit; with bits 0b0101 and mask
		// 0b0010, switching on gives 0b0111, and switching off 0b0111 gives 0b0101 again.
		int pot = feature.getPotNumber();
		int bits = device.getValue(GetSetParameter.FEATURES_AVAILABLE.getNumVal(), pot);
		device.setValue(GetSetParameter.FEATURES_AVAILABLE.getNumVal(), pot, on ? bits | feature.getBitMask() : bits & ~feature.getBitMask());
		// Asking for that entry makes the program read the new bits; the await checks that the
		// model agrees.
		app.getUsbThread().sendOutReport(new GetParamOutReport(GetSetParameter.FEATURES_AVAILABLE, pot));
		await("the feature " + feature, () -> qft.getAppData().device.isAllowedFeature(feature) == on);
	}

	/**
	 * A plain firmware image (no key, no MAC) made with the project's own dfuae writer, with one
	 * META supplement for the given serial; cut bytes are taken off the end.
	 */
	static File firmwareFile(String name, int serial, VersionNumber version, int cut) throws Exception {
		int start = 0x08020000;
		// 1000 bytes of i * 7 cut to a byte (0, 7, 14, …) as the image content.
		ByteBuffer data = ByteBuffer.allocate(1000).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < data.capacity(); i++) {
			data.put((byte) (i * 7));
		}
		DfuAeImage image = new DfuAeImage("quantiFlash", null, null);
		image.addSourceElement(start, data);
		// Slot 1 and AppType.APPLICATION, unlike the slot 0 bootloader image; start, length and
		// CRC are those of the image.
		image.addSupplement(new DfuAeImageSupplementMeta(serial, (byte) 1, AppType.APPLICATION, (short) 2, version, new VersionNumber(),
				start, data.capacity(), image.getDwTargetCRC(), new CryptFormat(CryptEncType.PLAIN, CryptBlockType.ECB),
				new KeyConfiguration(0), (byte) 0, AuthAlgorithm.NONE, new KeyConfiguration(0), (byte) 0, (byte) 0, "quantiFlash"));
		DfuAeFile dfu = new DfuAeFile((short) Application.VENDOR_ID, (short) Application.DEVICE_ID_QF, (short) 0x0300);
		dfu.addImage(image);
		byte[] bytes = dfu.writeToBuffer().array();
		Path file = dir.resolve(name);
		// cut 0 keeps the file whole; cut 200 drops its last 200 bytes.
		Files.write(file, Arrays.copyOf(bytes, bytes.length - cut));
		return file.toFile();
	}

	// ---- the window

	@SuppressWarnings("unchecked")
	static ComboBox<String> homePulseShapes() {
		// The pulse shape list is the combo box whose items include Gauss; none found throws
		// AssertionError.
		MenuController home = (MenuController) app.getApplicationController().getController("menu:HOME");
		for (Node node : home.getPane().lookupAll("*")) {
			if (node instanceof ComboBox && ((ComboBox<?>) node).getItems().contains("Gauss")) {
				return (ComboBox<String>) node;
			}
		}
		throw new AssertionError("no pulse shape list");
	}

	/**
	 * Fires the button inside choose so the chooser with this title receives the file's path.
	 */
	static void fireWithFile(String menu, String text, String title, File file) throws Exception {
		choose(title, file, () -> button(menu, text).fire());
	}
}
