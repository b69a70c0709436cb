package de.talvatia.quantiflash;

import static de.talvatia.quantiflash.TcpServersTest.await;
import static de.talvatia.quantiflash.TcpServersTest.fx;
import static org.junit.jupiter.api.Assertions.*;

import com.codeminders.hidapi.SimulatedDevice;

import de.talvatia.quantiflash.TcpServersTest.Client;
import de.talvatia.quantiflash.hid.GetSetParameter;

import java.nio.file.Path;

import javafx.scene.control.ToggleButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * OUTPut#:DIGit on the four-channel mcLED variant: the digit goes to the header's channel, not to
 * the active one. Manual control is a purchased feature, switched on in the stand-in by this test.
 */
class ScpiOutputDigitTest {

	@TempDir
	static Path home;

	@Test
	void digitGoesToTheHeadersChannel() throws Exception {
		System.setProperty("user.home", home.toString());
		SimulatedDevice device = SimulatedDevice.get();
		int manualIntensity = GetSetParameter.MANUAL_INTENSITY.getNumVal();
		device.setValue(GetSetParameter.FEATURES_AVAILABLE.getNumVal(), 0, 1);
		Thread launcher = new Thread(() -> javafx.application.Application.launch(de.talvatia.quantiflash.mcbd.Application.class));
		launcher.setDaemon(true);
		launcher.start();
		await("the program", () -> de.talvatia.gui.fx.Application.getInstance() != null
				&& de.talvatia.gui.fx.Application.getInstance().getHighLevelQueue() != null);
		QuantiFlashThread qft = (QuantiFlashThread) de.talvatia.gui.fx.Application.getInstance().getHighLevelQueue();
		await("connect and initial read", () -> qft.getAppData().device.connected.get() && qft.getConnector() != null
				&& qft.getConnector().isInitialized() && qft.getAppData().loadPulseShapesCompleted());
		fx(() -> {
			((ToggleButton) de.talvatia.gui.fx.Application.getInstance().getPrimaryStage().getScene().lookup("#ToggleButtonTcpServer")).fire();
			return null;
		});
		try (Client scpi = new Client(5025)) {
			scpi.send("CONT:MODE MAN");
			scpi.send("OUTP2:BANK 1");
			assertEquals("1", scpi.ask("OUTP2:BANK?"));
			await("the bank of channel 2", () -> device.getValue(GetSetParameter.LED_MODE.getNumVal(), 1) != 0);
			// the digit range (the stand-in's calibration: 0 to 0) arrives after the switch to manual
			long end = System.currentTimeMillis() + 20000;
			while (!"0".equals(scpi.ask("OUTP2:DIG? MAX")) && System.currentTimeMillis() < end)
				Thread.sleep(50);
			device.setValue(manualIntensity, 0, 7);
			device.setValue(manualIntensity, 1, 7);
			scpi.send("OUTP2:DIG 0");
			assertEquals("0,\"No error\"", scpi.ask("SYST:ERR?"));
			await("the digit of channel 2", () -> device.getValue(manualIntensity, 1) == 0);
			assertEquals(0, qft.getAppData().device.activeChannel.get());
			assertEquals(7, device.getValue(manualIntensity, 0));
		}
	}
}
