package de.talvatia.quantiflash;

import static org.junit.jupiter.api.Assertions.*;

import com.codeminders.hidapi.SimulatedDevice;

import de.talvatia.quantiflash.hid.GetSetParameter;
import de.talvatia.quantiflash.model.AppData;
import de.talvatia.quantiflash.model.PulseSettings;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program's own threads (QuantiFlashThread, USBThread on UsbDevice, joined by
 * quantiflash.Application.init) against the device stand-in of stubs/device.
 */
class DeviceConnectionTest {

	@TempDir
	static Path home;

	static final SimulatedDevice device = SimulatedDevice.get();
	static QuantiFlashThread qft;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("user.home", home.toString());
		Thread launcher = new Thread(() -> javafx.application.Application.launch(Application.class));
		launcher.setDaemon(true);
		launcher.start();
		await("the USB thread", () -> de.talvatia.gui.fx.Application.getInstance() != null
				&& de.talvatia.gui.fx.Application.getInstance().getUsbThread() != null);
		qft = (QuantiFlashThread) de.talvatia.gui.fx.Application.getInstance().getHighLevelQueue();
	}

	static int value(GetSetParameter key) {
		return device.getValue(key.getNumVal(), 0);
	}

	static void awaitLoaded() throws InterruptedException {
		await("connect and initial read", () -> qft.getAppData().device.connected.get() && qft.getConnector() != null && qft.getConnector().isInitialized()
				&& qft.getAppData().loadPulseShapesCompleted());
	}

	@Test
	void modelFollowsTheDevice() throws Exception {
		awaitLoaded();
		AppData appData = qft.getAppData();
		PulseSettings pulse = appData.getActivePulseSettings();
		assertEquals(device.getSerialString(), appData.device.serial.get());
		assertEquals(value(GetSetParameter.FIRMWARE_VERSION), appData.device.firmware.get().getInt());
		assertEquals(value(GetSetParameter.COUNT_RATE), pulse.countRate.get());
		assertEquals(value(GetSetParameter.PULSE_DURATION), pulse.pulseDuration.get());
		assertEquals(Float.intBitsToFloat(value(GetSetParameter.PULSE_INTENSITY_LINEAR)), pulse.pulseIntensityLinear.get());
		assertEquals("Gauss", appData.pulseShapes.get((byte) value(GetSetParameter.ACTIVE_PULSE_SHAPE)).name);

		int rate = pulse.countRate.get() + 1500;
		qft.getConnector().setParameter(GetSetParameter.COUNT_RATE, rate);
		await("the stand-in's count rate", () -> value(GetSetParameter.COUNT_RATE) == rate);
		await("the model's count rate", () -> qft.getAppData().getActivePulseSettings().countRate.get() == rate);

		// refused by the device (Event type 1 code 3): the program re-reads and keeps the old value
		qft.getConnector().setParameter(GetSetParameter.COUNT_RATE, 50001);
		qft.getConnector().setParameter(GetSetParameter.PULSE_DURATION, 6000);
		await("the next parameter", () -> qft.getAppData().getActivePulseSettings().pulseDuration.get() == 6000);
		assertEquals(rate, value(GetSetParameter.COUNT_RATE));
		assertEquals(rate, qft.getAppData().getActivePulseSettings().countRate.get());
	}

	@Test
	void pulledDeviceDisconnectsAndReconnects() throws Exception {
		awaitLoaded();
		device.setPlugged(false);
		await("disconnect", () -> !qft.getAppData().device.connected.get() && !qft.getUSBThread().getDevice().isConnected());
		device.setPlugged(true);
		awaitLoaded();
		assertEquals(device.getSerialString(), qft.getAppData().device.serial.get());
	}

	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(20);
		}
	}
}
