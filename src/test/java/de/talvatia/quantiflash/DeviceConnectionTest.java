/*
 * Starts the quantiFlash Application once through AppRig and checks that its model mirrors the
 * SimulatedDevice's parameter table, both right after connecting and after a write sent through
 * the connector. A write the device refuses leaves the table and the model at the last accepted
 * value. Pulling the plug must clear the connection in both the model and the USB thread, and
 * plugging it back in must reconnect. Both tests share the static device and thread handles, so
 * each one waits for a connection instead of assuming it.
 */
package de.talvatia.quantiflash;

import static de.talvatia.quantiflash.AppRig.await;
import static de.talvatia.quantiflash.AppRig.awaitConnected;
import static org.junit.jupiter.api.Assertions.*;

import com.codeminders.hidapi.SimulatedDevice;

import de.talvatia.quantiflash.hid.GetSetParameter;
import de.talvatia.quantiflash.model.AppData;
import de.talvatia.quantiflash.model.PulseSettings;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The program's own threads (QuantiFlashThread, USBThread on UsbDevice, joined by
 * quantiflash.Application.init) against the device stand-in of stubs/device.
 */
class DeviceConnectionTest {

	static SimulatedDevice device;
	static QuantiFlashThread qft;

	/**
	 * Runs once for the class and keeps the program's device and thread handles for both tests.
	 */
	@BeforeAll
	static void start() throws Exception {
		AppRig.start(Application.class);
		device = AppRig.device();
		qft = AppRig.qft();
	}

	/**
	 * Reads subkey 0 of a parameter straight from the device's table, not through the program, so
	 * the asserts compare the device's own value with the model.
	 */
	static int value(GetSetParameter key) {
		return device.getValue(key.getNumVal(), 0);
	}

	@Test
	void modelFollowsTheDevice() throws Exception {
		awaitConnected();
		AppData appData = qft.getAppData();
		PulseSettings pulse = appData.getActivePulseSettings();
		assertEquals(device.getSerialString(), appData.device.serial.get());
		assertEquals(value(GetSetParameter.FIRMWARE_VERSION), appData.device.firmware.get().getInt());
		assertEquals(value(GetSetParameter.COUNT_RATE), pulse.countRate.get());
		assertEquals(value(GetSetParameter.PULSE_DURATION), pulse.pulseDuration.get());
		// The device keeps the linear intensity as raw float bits in an int slot, so the bits are
		// turned back into a float before comparing.
		assertEquals(Float.intBitsToFloat(value(GetSetParameter.PULSE_INTENSITY_LINEAR)), pulse.pulseIntensityLinear.get());
		// The active shape number, narrowed to a byte, is the key into the model's pulse shape
		// map; the device's starting shape is expected to be Gauss.
		assertEquals("Gauss", appData.pulseShapes.get((byte) value(GetSetParameter.ACTIVE_PULSE_SHAPE)).name);

		// A rate 1500 above the current one, for example 1000 becomes 2500, so the change is seen
		// in both places.
		int rate = pulse.countRate.get() + 1500;
		qft.getConnector().setParameter(GetSetParameter.COUNT_RATE, rate);
		// The device table and the model change asynchronously, so each one is polled on its own.
		await("the stand-in's count rate", () -> value(GetSetParameter.COUNT_RATE) == rate);
		await("the model's count rate", () -> qft.getAppData().getActivePulseSettings().countRate.get() == rate);

		// refused by the device (Event type 1 code 3): the program re-reads and keeps the old value
		qft.getConnector().setParameter(GetSetParameter.COUNT_RATE, 50001);
		// A valid write after the refused one: once its value arrives in the model, the refused
		// write has been answered, so the asserts below don't race it.
		qft.getConnector().setParameter(GetSetParameter.PULSE_DURATION, 6000);
		await("the next parameter", () -> qft.getAppData().getActivePulseSettings().pulseDuration.get() == 6000);
		assertEquals(rate, value(GetSetParameter.COUNT_RATE));
		assertEquals(rate, qft.getAppData().getActivePulseSettings().countRate.get());
	}

	@Test
	void pulledDeviceDisconnectsAndReconnects() throws Exception {
		awaitConnected();
		device.setPlugged(false);
		// Both the model's connected flag and the USB thread's device must report the loss.
		await("disconnect", () -> !qft.getAppData().device.connected.get() && !qft.getUSBThread().getDevice().isConnected());
		device.setPlugged(true);
		awaitConnected();
		// The serial is read again after reconnecting and must match the device.
		assertEquals(device.getSerialString(), qft.getAppData().device.serial.get());
	}
}
