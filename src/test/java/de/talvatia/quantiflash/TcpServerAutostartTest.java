package de.talvatia.quantiflash;

import static de.talvatia.quantiflash.TcpServersTest.await;
import static de.talvatia.quantiflash.TcpServersTest.fx;
import static org.junit.jupiter.api.Assertions.*;

import com.codeminders.hidapi.SimulatedDevice;

import de.talvatia.quantiflash.TcpServersTest.Client;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.ToggleButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The autostart preference starts both servers at menu start-up with no device attached; the
 * TCP server then refuses commands until the device is plugged in, and the SETTINGS toggle stops
 * both servers.
 */
class TcpServerAutostartTest {

	@TempDir
	static Path home;

	@Test
	void autostartWithoutDeviceThenToggleOff() throws Exception {
		System.setProperty("user.home", home.toString());
		int tcpPort;
		try (ServerSocket free = new ServerSocket(0)) {
			tcpPort = free.getLocalPort();
		}
		Path prefs = home.resolve(".local/share/APE/quantiFlash");
		Files.createDirectories(prefs);
		Files.writeString(prefs.resolve("user.properties"), "tcpPort=" + tcpPort + "\ntcpAutoconnect=true\n");
		SimulatedDevice.get().setPlugged(false);
		Thread launcher = new Thread(() -> javafx.application.Application.launch(Application.class));
		launcher.setDaemon(true);
		launcher.start();

		try (Client tcp = new Client(tcpPort); Client scpi = new Client(5025)) {
			assertEquals("ERROR! device not connected.", tcp.ask("*idn?"));
			assertEquals("Example Corp,,,", scpi.ask("*IDN?"));

			SimulatedDevice.get().setPlugged(true);
			QuantiFlashThread qft = (QuantiFlashThread) de.talvatia.gui.fx.Application.getInstance().getHighLevelQueue();
			await("connect and initial read", () -> qft.getAppData().device.connected.get() && qft.getConnector() != null
					&& qft.getConnector().isInitialized());
			assertEquals("quantiFlash, SW 1.6.85, FW 2.6.2024, HW 3.0.0-2", tcp.ask("*idn?"));

			fx(() -> {
				((ToggleButton) de.talvatia.gui.fx.Application.getInstance().getPrimaryStage().getScene().lookup("#ToggleButtonTcpServer")).fire();
				return null;
			});
			assertNull(tcp.in.readLine());
			assertNull(scpi.in.readLine());
		}
		assertThrows(ConnectException.class, () -> new Socket(InetAddress.getLoopbackAddress(), tcpPort).close());
	}
}
