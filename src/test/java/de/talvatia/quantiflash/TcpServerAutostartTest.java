package de.talvatia.quantiflash;

import static de.talvatia.quantiflash.AppRig.await;
import static org.junit.jupiter.api.Assertions.*;

import de.talvatia.quantiflash.TcpServersTest.Client;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/**
 * The autostart preference starts both servers at menu start-up with no device attached; the
 * TCP server then refuses commands until the device is plugged in, and the SETTINGS toggle stops
 * both servers.
 */
class TcpServerAutostartTest {

	@Test
	void autostartWithoutDeviceThenToggleOff() throws Exception {
		int tcpPort;
		try (ServerSocket free = new ServerSocket(0)) {
			tcpPort = free.getLocalPort();
		}
		AppRig.userProperties("tcpPort=" + tcpPort + "\ntcpAutoconnect=true\n");
		AppRig.device().setPlugged(false);
		AppRig.start(Application.class);

		try (Client tcp = new Client(tcpPort); Client scpi = new Client(5025)) {
			assertEquals("ERROR! device not connected.", tcp.ask("*idn?"));
			assertEquals("Example Corp,,,", scpi.ask("*IDN?"));

			AppRig.device().setPlugged(true);
			QuantiFlashThread qft = AppRig.qft();
			await("connect and initial read", () -> qft.getAppData().device.connected.get() && qft.getConnector() != null
					&& qft.getConnector().isInitialized());
			assertEquals("quantiFlash, SW 1.6.85, FW 2.6.2024, HW 3.0.0-2", tcp.ask("*idn?"));

			TcpServersTest.toggleServers();
			assertNull(tcp.in.readLine());
			assertNull(scpi.in.readLine());
		}
		assertThrows(ConnectException.class, () -> new Socket(InetAddress.getLoopbackAddress(), tcpPort).close());
	}
}
