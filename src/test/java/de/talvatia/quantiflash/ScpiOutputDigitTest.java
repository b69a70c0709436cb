package de.talvatia.quantiflash;

import static de.talvatia.quantiflash.AppRig.await;
import static org.junit.jupiter.api.Assertions.*;

import com.codeminders.hidapi.SimulatedDevice;

import de.talvatia.quantiflash.TcpServersTest.Client;
import de.talvatia.quantiflash.hid.GetSetParameter;

import org.junit.jupiter.api.Test;

/**
 * OUTPut#:DIGit and OUTPut#:SCALe on the four-channel mcLED variant: the value goes to the header's
 * channel, and the active channel stays. Manual control is a purchased feature, switched on in the
 * stand-in by this test.
 */
class ScpiOutputDigitTest {

	@Test
	void digitGoesToTheHeadersChannel() throws Exception {
		SimulatedDevice device = AppRig.device();
		int manualIntensity = GetSetParameter.MANUAL_INTENSITY.getNumVal();
		device.setValue(GetSetParameter.FEATURES_AVAILABLE.getNumVal(), 0, 1);
		AppRig.start(de.talvatia.quantiflash.mcbd.Application.class);
		QuantiFlashThread qft = AppRig.qft();
		AppRig.awaitConnected();
		TcpServersTest.toggleServers();
		try (Client scpi = new Client(5025)) {
			scpi.send("CONT:MODE MAN");
			scpi.send("OUTP2:BANK 1");
			assertEquals("1", scpi.ask("OUTP2:BANK?"));
			await("the bank of channel 2", () -> device.getValue(GetSetParameter.LED_MODE.getNumVal(), 1) != 0);
			// the digit range of bank 1 (bright: 100 to 4000) arrives after the switch to manual
			long end = System.currentTimeMillis() + 20000;
			while (!"4000".equals(scpi.ask("OUTP2:DIG? MAX")) && System.currentTimeMillis() < end)
				Thread.sleep(50);
			device.setValue(manualIntensity, 0, 7);
			device.setValue(manualIntensity, 1, 7);
			scpi.send("OUTP2:DIG 1234");
			assertEquals("0,\"No error\"", scpi.ask("SYST:ERR?"));
			await("the digit of channel 2", () -> device.getValue(manualIntensity, 1) == 1234);
			assertEquals(0, qft.getAppData().device.activeChannel.get());
			assertEquals(7, device.getValue(manualIntensity, 0));

			// the scale of channel 3 reaches its SPECTRUM slider, and the active channel stays
			scpi.send("OUTP3:SCAL 0.25");
			await("the slider of channel 3", () -> AppRig.fx(() -> McLedJobsTest.slider(qft.getAppData(), 2).getValue() == 0.25));
			assertEquals(0, qft.getAppData().device.activeChannel.get());
		}
	}
}
