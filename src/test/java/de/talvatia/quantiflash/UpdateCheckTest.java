/*
 * Serves the files under stubs/update-server from a loopback HTTP server that is set as the JVM's
 * HTTP proxy, so the program's update check fetches its feed and packages there. With software
 * 1.6.86 stored as ignored, the first test expects only firmware 2.6.2100 offered and follows its
 * installation through the bootloader back to the application. The second test, ordered after it,
 * replaces the parsed feed with a handwritten one and calls the private handleUpdates through
 * reflection to check which entry the id and dependency rules leave.
 */
package de.talvatia.quantiflash;

import static de.talvatia.quantiflash.AppRig.await;
import static de.talvatia.quantiflash.AppRig.button;
import static org.junit.jupiter.api.Assertions.*;

import com.codeminders.hidapi.SimulatedDevice;
import com.sun.net.httpserver.HttpServer;

import de.talvatia.common.Format;
import de.talvatia.gui.fx.Popup;
import de.talvatia.model.AppType;
import de.talvatia.model.update.Versions;
import de.talvatia.quantiflash.hid.GetSetParameter;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import javax.xml.bind.JAXB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The update check of QuantiFlashThread against the feed of stubs/update-server, served on loopback
 * and reached through the JVM proxy settings, with the device stand-in of stubs/device.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpdateCheckTest {

	/**
	 * Shared by both ordered tests and set once in start.
	 */
	static SimulatedDevice device;
	static QuantiFlashThread qft;

	@BeforeAll
	static void start() throws Exception {
		Path root = Paths.get("stubs/update-server").toAbsolutePath();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// a proxy request carries the whole URL; its path names the file
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			// A path that normalizes outside root, or names no regular file, gets no body; -1
			// tells the HTTP server to send a 404 without one.
			byte[] body = file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		// Plain http requests of this JVM now go to this server as their proxy, and the path of
		// the full URL picks the file.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());

		// software 1.6.86 was ignored before: only the firmware is offered
		AppRig.userProperties("ignoredSWUpdate=" + Format.parseVersion("1.6.86").getInt() + "\n");
		// The ignored version is written before start so the program has it from launch.
		AppRig.start(Application.class);
		device = AppRig.device();
		qft = AppRig.qft();
	}

	@Test
	@Order(1)
	void offeredFirmwareIsInstalledThroughTheBootloader() throws Exception {
		// The offer comes from the check the program runs after starting; only firmware is listed
		// because the software update is ignored.
		Popup offer = awaitPopup("New Update(s) available");
		assertEquals("New Update(s) available:\n\nFirmware 2.6.2100\n", headline(offer));
		AppRig.fx(() -> button(offer, "Update").fire());

		// Compared both with the firmware value the device holds and with the firmware the model
		// shows after reconnecting.
		int installed = Format.parseVersion("2.6.2100").getInt();
		await("the device in the bootloader", () -> device.getMode() == AppType.BOOTLOADER);
		await("the device back with the new firmware", () -> device.getMode() == AppType.APPLICATION
				&& device.getValue(GetSetParameter.FIRMWARE_VERSION.getNumVal(), 0) == installed
				&& qft.getAppData().device.connected.get() && qft.getAppData().device.firmware.get().getInt() == installed);
	}

	@Test
	@Order(2)
	void feedRulesChooseTheOfferedVersions() throws Exception {
		// Clears what the first test left open so awaitPopup finds the new offer.
		AppRig.closePopups();
		// Of all entries only firmware 4.0.0 is expected: 9.0.0 and 8.0.0 carry other ids, 7.0.0,
		// 6.0.0 and 5.0.0 fail a required dependency, 3.0.0 is older than 4.0.0, and neither
		// software entry qualifies; the suggested hardware dependency of 4.0.0 does not keep it
		// out.
		qft.updateVersions = JAXB.unmarshal(new StringReader("<versions>"
				+ version("0x1234", "0x00A0", "firmware", "9.0.0", "")
				+ version("0x2430", "0x00B0", "firmware", "8.0.0", "")
				+ version("0x2430", "0x00A1", "firmware", "7.0.0", dep("required", "firmware", "lt", "2.0.0"))
				+ version("0x2430", "0x00A2", "firmware", "6.0.0", dep("required", "bootloader", "lt", "0.0.1"))
				+ version("0x2430", "0x00A0", "firmware", "5.0.0", dep("required", "software", "gte", "9.0.0"))
				+ version("0x2430", "0x00A0", "firmware", "4.0.0", dep("suggested", "hardware", "gte", "99.0.0")
						+ dep("required", "software", "gte", "1.6.85") + dep("required", "firmware", "gte", "2.0.0")
						+ dep("required", "bootloader", "gte", "0.0.0"))
				+ version("0x2430", "0x00A0", "firmware", "3.0.0", "")
				+ version("0x2430", "0x00A0", "software", "1.6.84", "")
				+ version("0x2430", "0x00A0", "software", "1.9.0", dep("required", "firmware", "gte", "99.0.0"))
				+ "</versions>"), Versions.class);
		// handleUpdates is private, so reflection runs the selection directly on the assigned feed
		// without a download.
		Method handleUpdates = QuantiFlashThread.class.getDeclaredMethod("handleUpdates", AppType.class);
		handleUpdates.setAccessible(true);
		handleUpdates.invoke(qft, AppType.APPLICATION);
		assertEquals("New Update(s) available:\n\nFirmware 4.0.0\n", headline(awaitPopup("New Update(s) available")));
	}

	/**
	 * One version element with a single install package whose url is not fetched here; deps
	 * becomes the package's children.
	 */
	static String version(String vendor, String product, String type, String version, String deps) {
		return "<version vendorid=\"" + vendor + "\" productid=\"" + product + "\" type=\"" + type + "\" version=\"" + version
				+ "\"><package type=\"install\" url=\"unused.dfuae\">" + deps + "</package></version>";
	}

	/**
	 * One dependency element; mode is required or suggested, operator a comparison such as lt or
	 * gte.
	 */
	static String dep(String mode, String type, String operator, String value) {
		return "<dependency mode=\"" + mode + "\" type=\"" + type + "\" operator=\"" + operator + "\" value=\"" + value + "\"/>";
	}

	/**
	 * The headline is the first label inside the popup's first VBox; a popup laid out otherwise
	 * throws a cast or index exception.
	 */
	static String headline(Popup popup) {
		return ((Label) ((VBox) popup.getContent().get(0)).getChildren().get(0)).getText();
	}

	/**
	 * Polls the windows on the FX thread for a showing Popup whose headline starts with text; null
	 * keeps awaitFx waiting.
	 */
	static Popup awaitPopup(String text) throws InterruptedException {
		return (Popup) AppRig.awaitFx("a popup \"" + text + "\"", () -> Window.getWindows().stream()
				.filter(w -> w instanceof Popup && w.isShowing() && headline((Popup) w).startsWith(text)).findFirst().orElse(null));
	}
}
