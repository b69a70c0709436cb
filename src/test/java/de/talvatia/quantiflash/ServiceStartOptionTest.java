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
import de.talvatia.security.AuthAlgorithm;
import de.talvatia.security.CryptBlockType;
import de.talvatia.security.CryptEncType;
import de.talvatia.security.CryptFormat;
import de.talvatia.security.KeyConfiguration;
import de.talvatia.security.PBKeyGeneration;
import de.talvatia.security.license.AuthCipherKey;
import de.talvatia.security.license.Authentication;
import de.talvatia.security.license.Device;
import de.talvatia.security.license.License;
import de.talvatia.security.license.LicenseHandler;
import de.talvatia.security.license.Option;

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
		Files.writeString(lic, "not a licence");
		Application app = AppRig.start(Application.class, "--service-mode=on", "--service-license=" + lic, "--service-pass=secret");
		AppRig.awaitConnected();
		await("the load error", () -> popupTexts().stream().anyMatch(t -> t.startsWith("Could not load data from file:\n" + lic)));

		List<InReport> received = new ArrayList<>();
		app.getUsbThread().addInReportListener(report -> {
			synchronized (received) {
				received.add(report);
			}
		});
		writeServiceLicence(lic.toFile(), device.getSerialString());
		device.setPlugged(false);
		await("the disconnect", () -> !AppRig.qft().getAppData().device.connected.get());
		device.setPlugged(true);
		await("the refused SYSTEM_LEVEL", () -> {
			synchronized (received) {
				return received.stream().anyMatch(r -> r instanceof CommandInReport && ((CommandInReport) r).getCmd() == Command.SYSTEM_LEVEL
						&& ((CommandInReport) r).getCmdParam() == 0);
			}
		});
		Thread.sleep(500);
		fx(() -> {
			assertTrue(app.appMode.isMode(AccessMode.USER));
			assertFalse(AppRig.<MenuController>controller("SERVICE").button.isVisible());
		});
	}

	static void writeServiceLicence(java.io.File file, String serial) {
		AuthCipherKey cipher = new AuthCipherKey();
		cipher.setKeyCryptFormat(new CryptFormat(CryptEncType.AES, CryptBlockType.CBC));
		cipher.setKeyGen(PBKeyGeneration.PBKDF2WithHmacSHA256);
		cipher.setKeyLength((byte) 16);
		cipher.setKeyIterations(1000);
		cipher.setAuthAlg(AuthAlgorithm.HMAC_SHA256);
		cipher.setAuthKeyConf(new KeyConfiguration(0));
		Authentication key = new Authentication();
		key.setType(Authentication.AuthInstanceType.CIPHERKEY);
		key.setInstance(cipher);
		key.setRandom("000102030405060708090A0B0C0D0E0F");
		key.setValue("00000000000000000000000000000000");
		Option service = new Option();
		service.setName("SERVICE");
		service.setType(Option.OptionType.PERSISTENT);
		service.getAuthentications().add(key);
		Device device = new Device();
		device.setSerial(serial);
		device.getOptions().add(service);
		License license = new License();
		license.getDevices().add(device);
		LicenseHandler handler = new LicenseHandler();
		handler.setLicense(license);
		assertTrue(handler.saveLicenseDataToFile(file));
	}
}
