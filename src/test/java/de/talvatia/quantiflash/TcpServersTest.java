package de.talvatia.quantiflash;

import static de.talvatia.quantiflash.AppRig.await;
import static de.talvatia.quantiflash.AppRig.fx;
import static org.junit.jupiter.api.Assertions.*;

import com.codeminders.hidapi.SimulatedDevice;

import de.talvatia.quantiflash.hid.GetSetParameter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javafx.scene.control.ToggleButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The TCP command server and the SCPI server (port 5025) of the running program, switched on with
 * the SETTINGS toggle, against the device stand-in; clients on loopback.
 */
class TcpServersTest {

	static SimulatedDevice device;
	static int tcpPort;

	@BeforeAll
	static void start() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			tcpPort = free.getLocalPort();
		}
		// the port as the SETTINGS port field stores it
		AppRig.userProperties("tcpPort=" + tcpPort + "\n");
		AppRig.start(Application.class);
		device = AppRig.device();
		AppRig.awaitConnected();
		toggleServers();
	}

	@Test
	void tcpCommandServer() throws Exception {
		try (Client tcp = new Client(tcpPort)) {
			assertEquals("quantiFlash, SW 1.6.85, FW 2.6.2024, HW 3.0.0-2", tcp.ask("*idn?"));
			// a setter answers nothing: the next line is the query's
			tcp.send(":pulse:rate 250");
			assertEquals("250", tcp.ask(":pulse:rate?"));
			await("the stand-in's count rate", () -> value(GetSetParameter.COUNT_RATE, 0) == 250);
			assertEquals("250", fx(() -> home().TextFieldCountRate.getText()));
		}
	}

	@Test
	void scpiServer() throws Exception {
		try (Client scpi = new Client(5025)) {
			assertEquals("Example Corp,quantiFlash," + device.getSerialString() + ",2.6.2024", scpi.ask("*IDN?"));
			scpi.send("PULS:WIDT 12 us");
			await("the stand-in's pulse duration", () -> value(GetSetParameter.PULSE_DURATION, 0) == 12000);
			assertEquals("1.20e-05", scpi.ask("PULS:WIDT?"));
			await("the screen", () -> "12.00".equals(fx(() -> home().TextFieldPulseDuration.getText())));
		}
	}

	@Test
	void scpiRules() throws Exception {
		try (Client scpi = new Client(5025)) {
			// long form, any case, optional root node; a unit with prefix
			scpi.send("SOURce:pulse:WIDTh 30 us");
			await("30 us", () -> value(GetSetParameter.PULSE_DURATION, 0) == 30000);
			scpi.send(":PULS:WIDT 0.04 ms");
			await("0.04 ms", () -> value(GetSetParameter.PULSE_DURATION, 0) == 40000);
			// several commands in one line; TRIGger:TIMer[:PERiod] against TRIGger:TIMer:FREQuency
			assertEquals("4.00e-03", scpi.ask("TRIG:TIM:FREQ 250;TRIG:TIM?"));
			assertEquals("500", scpi.ask("trig:tim:per 2 ms;trig:timer:frequency?"));
			await("the count rate", () -> value(GetSetParameter.COUNT_RATE, 0) == 500);
			// optional nodes and the units of [SOURce]:POWer[:LEVel][:AMPLitude]
			scpi.send("POW:LEV:AMPL 0.25");
			await("0.25", () -> near(GetSetParameter.PULSE_INTENSITY_LINEAR, 0.25f));
			awaitScreenDb("-6.0");
			scpi.send("SOUR:POW:AMPL 50 PCT");
			await("50 PCT", () -> near(GetSetParameter.PULSE_INTENSITY_LINEAR, 0.5f));
			awaitScreenDb("-3.0");
			scpi.send("pow -6 dB");
			await("-6 dB", () -> near(GetSetParameter.PULSE_INTENSITY_LOG, -6f));
			// channel suffix: omitted means 1; channel 2 does not exist on this device
			scpi.send("OUTP:SCAL 0.5");
			await("the channel 1 scale", () -> value(GetSetParameter.ALC_FACTOR, 0) == Float.floatToIntBits(0.5f));
			assertEquals("5.00e-01", scpi.ask("OUTPut1:SCALe?"));
			scpi.send("OUTP2:SCAL?");
			assertEquals("-110,\"Command header error;Channel 2 not available\"", scpi.ask("SYST:ERR?"));
			assertEquals("0,\"No error\"", scpi.ask("SYST:ERR?"));
			// an unknown header (here a keyword that is neither short nor long form) is queued as -113
			scpi.send("PULS:WIDTHS 1");
			assertEquals("36", scpi.ask("*STB?"));
			assertEquals("-113,\"Undefined header;PULS:WIDTHS 1\"", scpi.ask("SYST:ERR:NEXT?"));
			assertEquals("32", scpi.ask("*ESR?"));
			assertEquals("0", scpi.ask("*ESR?"));
			assertEquals("0", scpi.ask("*STB?"));
		}
	}

	@Test
	void tcpRules() throws Exception {
		try (Client tcp = new Client(tcpPort)) {
			// "cmd=arg", upper case, no leading colon
			tcp.send("PULSE:DURATION=7");
			await("the stand-in's pulse duration", () -> value(GetSetParameter.PULSE_DURATION, 0) == 7000);
			await("the screen's pulse duration", () -> "7.00".equals(fx(() -> home().TextFieldPulseDuration.getText())));
			assertEquals("7.00", tcp.ask("pulse:duration?"));
			// a number glued to a keyword is an index: line 5 of the (empty) calibration table
			assertEquals("ERROR! Unknown parameter.", tcp.ask(":calib:table:intensity5?"));
			// a malformed argument
			assertEquals("ERROR! Unknown parameter.", tcp.ask(":pulse:shape first"));
			assertEquals("ERROR! Invalid parameter.", tcp.ask(":pulse:intensity abc"));
			assertEquals("ERROR! Unknown command.", tcp.ask(":pulse:width?"));
		}
	}

	/** The SETTINGS toggle that starts and stops both servers. */
	static void toggleServers() {
		fx(() -> AppRig.<ToggleButton>node("SETTINGS", "ToggleButtonTcpServer").fire());
	}

	static MenuHomeController home() {
		return AppRig.controller("HOME");
	}

	/**
	 * Waits for the HOME intensity (dB) to show the value: showing it sends the rounded value back
	 * to the device, which must not land after the next command.
	 */
	static void awaitScreenDb(String shown) throws InterruptedException {
		await("the screen's " + shown + " dB", () -> shown.equals(fx(() -> home().ComboBoxIntensity.getValue())));
	}

	static int value(GetSetParameter key, int subkey) {
		return device.getValue(key.getNumVal(), subkey);
	}

	/**
	 * The stand-in keeps linear and dB intensity in step, and the screen may send back its rounded
	 * dB value.
	 */
	static boolean near(GetSetParameter key, float expected) {
		return Math.abs(Float.intBitsToFloat(value(key, 0)) - expected) < 0.01f;
	}

	/**
	 * A line client on loopback; it retries while the server (re)binds after the previous client.
	 */
	static class Client implements AutoCloseable {
		final Socket socket;
		final BufferedReader in;
		final OutputStream out;

		Client(int port) throws Exception {
			long end = System.currentTimeMillis() + 30000;
			Socket s = null;
			while (s == null) {
				try {
					s = new Socket(InetAddress.getLoopbackAddress(), port);
				} catch (ConnectException e) {
					if (System.currentTimeMillis() > end)
						throw e;
					Thread.sleep(50);
				}
			}
			socket = s;
			socket.setSoTimeout(10000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			out = socket.getOutputStream();
		}

		void send(String line) throws Exception {
			out.write((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		}

		String ask(String line) throws Exception {
			send(line);
			return in.readLine();
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}
}
