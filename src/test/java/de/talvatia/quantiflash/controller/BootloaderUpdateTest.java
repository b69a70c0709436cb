/*
 * Builds a plain bootloader image for slot 0 with the project's dfuae writer and opens it through
 * FILE → Firmware update. An in-report listener records the firmware type of each Identify report,
 * plus one entry for the first write report after each, giving the order bootloader, updater, a
 * write in updater mode, application. The slot 0 entry captured when the updater identifies must
 * differ from the one held afterwards. Finally the device is sent into the bootloader again so the
 * bootloader data can show the written version in slot 0.
 */
package de.talvatia.quantiflash.controller;

import static de.talvatia.quantiflash.AppRig.await;
import static de.talvatia.quantiflash.AppRig.button;
import static de.talvatia.quantiflash.AppRig.choose;
import static org.junit.jupiter.api.Assertions.*;

import com.codeminders.hidapi.SimulatedDevice;

import de.talvatia.bootloader.hid.WriteFirmwareDataInReport;
import de.talvatia.bootloader.model.Firmware;
import de.talvatia.bootloader.model.dfuae.DfuAeFile;
import de.talvatia.bootloader.model.dfuae.DfuAeImage;
import de.talvatia.bootloader.model.dfuae.DfuAeImageSupplementMeta;
import de.talvatia.hid.IdentifyInReport;
import de.talvatia.model.AppType;
import de.talvatia.model.VersionNumber;
import de.talvatia.quantiflash.AppRig;
import de.talvatia.quantiflash.Application;
import de.talvatia.quantiflash.QuantiFlashThread;
import de.talvatia.quantiflash.hid.Command;
import de.talvatia.quantiflash.hid.CommandOutReport;
import de.talvatia.security.AuthAlgorithm;
import de.talvatia.security.CryptBlockType;
import de.talvatia.security.CryptEncType;
import de.talvatia.security.CryptFormat;
import de.talvatia.security.KeyConfiguration;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * FILE → Firmware update with a bootloader image (slot 0): the program goes from the application
 * through the bootloader to the updater, which writes the image, and back to the application.
 */
class BootloaderUpdateTest {

	@TempDir
	static Path dir;

	@Test
	void bootloaderImageIsWrittenByTheUpdater() throws Exception {
		SimulatedDevice device = AppRig.device();
		Application app = AppRig.start(Application.class);
		QuantiFlashThread qft = AppRig.qft();
		await("the application mode", () -> qft.getConnectedAppType() == AppType.APPLICATION);
		AppRig.awaitConnected();
		// Appended on the USB thread and read by the test thread, hence a copy-on-write list.
		List<String> seen = new CopyOnWriteArrayList<>();
		// slot 0 as the bootloader read it; the queue has handled all bootloader reports before it sends Identify
		AtomicReference<Firmware> slot0 = new AtomicReference<>();
		app.getUsbThread().addInReportListener(report -> {
			if (report instanceof IdentifyInReport) {
				seen.add(((IdentifyInReport) report).getFirmwareType().name());
				if (((IdentifyInReport) report).getFirmwareType() == AppType.UPDATER) {
					// Captures the model's slot 0 entry at the moment the updater identifies, for
					// the identity check after the update.
					slot0.set(qft.getBootloaderData().firmwares.get((byte) 0));
				}
			} else if (report instanceof WriteFirmwareDataInReport && !seen.get(seen.size() - 1).startsWith("write")) {
				seen.add("write " + device.getMode());
			}
		});

		int start = 0x08000000;
		// Version 1.2.7, which the bootloader must report at the end.
		VersionNumber version = new VersionNumber((byte) 1, (byte) 2, (short) 7);
		ByteBuffer data = ByteBuffer.allocate(500);
		DfuAeImage image = new DfuAeImage("Bootloader", null, null);
		image.addSourceElement(start, data);
		// The META supplement names the device's own serial, slot 0 and AppType.BOOTLOADER, with
		// plain ECB format and no authentication; its start, length and CRC are those of the
		// 500-byte image.
		image.addSupplement(new DfuAeImageSupplementMeta(qft.getAppData().device.serialNumber.get(), (byte) 0, AppType.BOOTLOADER, (short) 2,
				version, new VersionNumber(), start, data.capacity(), image.getDwTargetCRC(), new CryptFormat(CryptEncType.PLAIN, CryptBlockType.ECB),
				new KeyConfiguration(0), (byte) 0, AuthAlgorithm.NONE, new KeyConfiguration(0), (byte) 0, (byte) 0, "Bootloader"));
		DfuAeFile dfu = new DfuAeFile((short) Application.VENDOR_ID, (short) Application.DEVICE_ID_QF, (short) 0x0300);
		dfu.addImage(image);
		Path file = Files.write(dir.resolve("bootloader.dfuae"), dfu.writeToBuffer().array());

		choose("Open firmware update", file.toFile(), () -> button("FILE", "Firmware update").fire());
		// Four entries and the application type again mark the full round trip, which needs the
		// longer limit.
		await(30, "back in the application", () -> seen.size() >= 4 && qft.getConnectedAppType() == AppType.APPLICATION);
		assertEquals(List.of("BOOTLOADER", "UPDATER", "write UPDATER", "APPLICATION"), seen);
		assertNotNull(slot0.get());
		// A different object in slot 0 shows the updater's reports replaced the model's entry; the
		// same object would mean they were dropped.
		assertNotSame(slot0.get(), qft.getBootloaderData().firmwares.get((byte) 0), "the updater's reports did not reach the model");
		AppRig.awaitConnected();
		await("the update popup closed", () -> qft.getPopupFirmwareUpdate() == null);

		// the bootloader, entered once more, reports the written version
		app.getUsbThread().sendOutReport(new CommandOutReport(Command.START_BOOTLOADER, null));
		await("the new bootloader", () -> qft.getConnectedAppType() == AppType.BOOTLOADER
				&& qft.getBootloaderData().device.firmware.get().getInt() == version.getInt() && qft.getBootloaderData().firmwares.containsKey((byte) 0)
				&& qft.getBootloaderData().firmwares.get((byte) 0).getVersion().getInt() == version.getInt());
	}
}
