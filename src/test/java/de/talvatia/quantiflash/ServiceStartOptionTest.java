/*
 * Starts the program with the service-mode options pointing at a licence file whose content is
 * unreadable, and expects a load-error popup. It then rewrites the licence and unplugs and replugs
 * the simulated device so the program reads it again. An in-report listener collects every report
 * until a SYSTEM_LEVEL answer with parameter 0, the refusal, arrives. Afterwards the program must
 * still be in USER mode with the SERVICE button hidden.
 */
package de.talvatia.quantiflash;

import static de.talvatia.quantiflash.AppRig.await;
import static de.talvatia.quantiflash.AppRig.fx;
import static de.talvatia.quantiflash.AppRig.popupTexts;
import static org.junit.jupiter.api.Assertions.*;

import com.codeminders.hidapi.SimulatedDevice;

import de.talvatia.gui.fx.MenuController;
import de.talvatia.hid.InReport;
import de.talvatia.quantiflash.hid.Command;
import de.talvatia.quantiflash.hid.CommandInReport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start options --service-mode=on --service-license=FILE --service-pass=PASS: at each connect
 * the program reads the licence and asks the device for service mode, which the stand-in refuses.
 */
class ServiceStartOptionTest {

	@TempDir
	static Path dir;

	@Test
	void unreadableThenRefusedLicence() throws Exception {
		SimulatedDevice device = AppRig.device();
		Path lic = dir.resolve("Service.lic");
		// Text that cannot be parsed as a licence, so the first connect ends in the load-error
		// popup awaited below.
		Files.writeString(lic, "not a licence");
		Application app = AppRig.start(Application.class, "--service-mode=on", "--service-license=" + lic, "--service-pass=secret");
		AppRig.awaitConnected();
		await("the load error", () -> popupTexts().stream().anyMatch(t -> t.startsWith("Could not load data from file:\n" + lic)));

		// Filled on the USB thread and read by the await poller, so both sides lock on the list
		// itself.
		List<InReport> received = new ArrayList<>();
		app.getUsbThread().addInReportListener(report -> {
			synchronized (received) {
				received.add(report);
			}
		});
		AppRig.writeLicence(lic.toFile(), AppRig.serviceOption());
		device.setPlugged(false);
		// Waiting for the disconnect before replugging makes the replug a fresh connect rather
		// than one the program never notices.
		await("the disconnect", () -> !AppRig.qft().getAppData().device.connected.get());
		device.setPlugged(true);
		await("the refused SYSTEM_LEVEL", () -> {
			synchronized (received) {
				return received.stream().anyMatch(r -> r instanceof CommandInReport && ((CommandInReport) r).getCmd() == Command.SYSTEM_LEVEL
						&& ((CommandInReport) r).getCmdParam() == 0);
			}
		});
		// Gives the program time to act on the refusal before mode and button are checked on the
		// FX thread.
		Thread.sleep(500);
		fx(() -> {
			assertTrue(app.appMode.isMode(AccessMode.USER));
			assertFalse(AppRig.<MenuController>controller("SERVICE").button.isVisible());
		});
	}
}
