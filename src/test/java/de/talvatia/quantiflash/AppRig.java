package de.talvatia.quantiflash;

import com.codeminders.hidapi.SimulatedDevice;

import de.talvatia.gui.fx.IController;
import de.talvatia.gui.fx.MenuController;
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

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.stage.Popup;
import javafx.stage.Window;

/**
 * Test helper: starts the program's Application class (quantiFlash or its mcLED variant) the way
 * its main does, once per JVM, in a fresh user.home, and waits until the main window shows.
 * Surefire gives each test class its own JVM. The device stand-in, reached through device() or
 * after start, has a pull/replug file of this JVM's own, so that parallel runs and the start
 * command's switch pull no device of another.
 */
public final class AppRig {

	static {
		// read once, when SimulatedDevice is first loaded
		if (System.getProperty("standin.unplugFile") == null) {
			try {
				System.setProperty("standin.unplugFile", Files.createTempDirectory("standin").resolve("unplugged").toString());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	private static Path home;
	private static Application app;

	private AppRig() {}

	/** The fresh user.home of this JVM, made on the first call. */
	public static synchronized Path home() throws IOException {
		if (home == null) {
			home = Files.createTempDirectory("apprig-home");
			System.setProperty("user.home", home.toString());
		}
		return home;
	}

	/** Writes the quantiFlash user settings (the lines of user.properties) before start. */
	public static void userProperties(String lines) throws IOException {
		Files.writeString(Files.createDirectories(home().resolve(".local/share/APE/quantiFlash")).resolve("user.properties"), lines);
	}

	/** The device stand-in; before start, a test may pull it or set its table here. */
	public static SimulatedDevice device() {
		return SimulatedDevice.get();
	}

	public static synchronized Application start(Class<? extends Application> appClass, String... args) throws Exception {
		if (app == null) {
			home();
			Thread launcher = new Thread(() -> javafx.application.Application.launch(appClass, args), "launcher");
			launcher.setDaemon(true);
			launcher.start();
			await("the main window", () -> Application.getInstance() != null && Application.getInstance().getPrimaryStage() != null
					&& fx(() -> Application.getInstance().getPrimaryStage().isShowing()));
			app = (Application) Application.getInstance();
		}
		if (app.getClass() != appClass) throw new IllegalStateException(app.getClass() + " already runs in this JVM");
		return app;
	}

	public static Application app() { return app; }

	public static QuantiFlashThread qft() { return (QuantiFlashThread) app.getHighLevelQueue(); }

	/** The controller of a menu ("FILE", "HOME", ... as added in Application.onShow), or "main". */
	@SuppressWarnings("unchecked")
	public static <C extends IController> C controller(String id) {
		return (C) (id.equals("main") ? app.getMainController() : app.getApplicationController().getController("menu:" + id));
	}

	/** A node of a view by its fx:id. */
	@SuppressWarnings("unchecked")
	public static <N extends Node> N node(String controllerId, String fxId) {
		Node node = fx(() -> controller(controllerId).getPane().lookup("#" + fxId));
		if (node == null) throw new AssertionError("no #" + fxId + " in " + controllerId);
		return (N) node;
	}

	/** Runs on the FX thread and waits for the result. */
	public static <T> T fx(Callable<T> call) {
		if (Platform.isFxApplicationThread()) {
			try {
				return call.call();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		try {
			return task.get(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static void fx(Runnable run) {
		fx(() -> {
			run.run();
			return null;
		});
	}

	/** A condition to wait for; an exception it throws ends the wait. */
	public interface Check {
		boolean holds() throws Exception;
	}

	/** Polls every 20 ms for up to 20 s. */
	public static void await(String what, Check condition) throws InterruptedException {
		await(20, what, condition);
	}

	public static void await(int seconds, String what, Check condition) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			try {
				if (condition.holds()) return;
			} catch (InterruptedException | RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** Polls the call on the FX thread until it gives neither null nor false, and returns that. */
	public static <T> T awaitFx(String what, Callable<T> call) throws InterruptedException {
		AtomicReference<T> found = new AtomicReference<>();
		await(what, () -> {
			found.set(fx(call));
			return found.get() != null && !Boolean.FALSE.equals(found.get());
		});
		return found.get();
	}

	/** The nodes of a type in the showing popups. */
	public static <T extends Node> List<T> popupNodes(Class<T> type) {
		return fx(() -> {
			List<T> nodes = new ArrayList<>();
			for (Window window : Window.getWindows()) {
				if (window instanceof Popup && window.isShowing()) {
					for (Node root : ((Popup) window).getContent()) {
						for (Node node : root.lookupAll("*")) {
							if (type.isInstance(node)) nodes.add(type.cast(node));
						}
					}
				}
			}
			return nodes;
		});
	}

	/** The texts of the labels and buttons in the showing popups. */
	public static List<String> popupTexts() {
		List<String> texts = new ArrayList<>();
		for (Labeled labeled : popupNodes(Labeled.class)) {
			texts.add(labeled.getText());
		}
		return texts;
	}

	/** The button with this text in a popup. */
	public static Button button(Popup popup, String text) {
		for (Node node : popup.getContent().get(0).lookupAll(".button")) {
			if (text.equals(((Button) node).getText())) return (Button) node;
		}
		throw new AssertionError("no button " + text);
	}

	public static void closePopups() {
		fx(() -> {
			for (Window window : new ArrayList<>(Window.getWindows())) {
				if (window instanceof Popup) window.hide();
			}
		});
	}

	/** Switches to a menu ("FILE", "HELP", ...) and gives its button with that text; on the FX thread. */
	public static ButtonBase button(String menu, String text) {
		MenuController controller = controller(menu);
		app.getApplicationController().switchToMenu(controller);
		for (Node node : controller.getPane().lookupAll("*")) {
			if (node instanceof ButtonBase && text.equals(((ButtonBase) node).getText())) return (ButtonBase) node;
		}
		throw new AssertionError("no button " + text + " in " + menu);
	}

	/**
	 * Runs the action on the FX thread and answers the GTK file chooser it opens, found by its
	 * title, with the file's path (xdotool).
	 */
	public static void choose(String title, File file, Runnable action) throws Exception {
		// retried: a search also meets windows that vanish meanwhile (popups), and then fails
		String find = "for i in $(seq 100); do w=$(xdotool search --onlyvisible --name '^" + title + "$' 2>/dev/null | tail -1);"
				+ " [ -n \"$w\" ] && timeout 2 xdotool windowfocus --sync $w 2>/dev/null && exit 0; sleep 0.1; done; exit 1";
		Process xdotool = new ProcessBuilder("bash", "-c", "(" + find + ") && sleep 0.5 && xdotool key ctrl+l && sleep 0.3 && xdotool key ctrl+a"
				+ " && xdotool type --delay 10 '" + file.getAbsolutePath() + "' && sleep 0.5 && xdotool key Return").inheritIO().start();
		fx(action);
		if (!xdotool.waitFor(30, TimeUnit.SECONDS)) throw new AssertionError("xdotool hangs");
		if (xdotool.exitValue() != 0) throw new AssertionError("xdotool could not answer the chooser '" + title + "'");
	}

	/** Waits until the device stand-in is connected and its initial read is done. */
	public static void awaitConnected() throws InterruptedException {
		await("connect and initial read", () -> qft().getAppData().device.connected.get() && qft().getConnector() != null
				&& qft().getConnector().isInitialized() && qft().getAppData().loadPulseShapesCompleted());
	}

	// ---- licence files, made with the project's JAXB classes; they hold zeros, no keys

	public static Option option(String name, Option.OptionType type, Date validUntil) {
		Option o = new Option();
		o.setName(name);
		o.setType(type);
		o.setCreated(new Date(System.currentTimeMillis() - 24L * 3600 * 1000));
		o.setValidUntil(validUntil);
		return o;
	}

	/** The SERVICE option with a cipher key that the device refuses. */
	public static Option serviceOption() {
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
		Option service = option("SERVICE", Option.OptionType.PERSISTENT, null);
		service.getAuthentications().add(key);
		return service;
	}

	/** A licence file with the options for the stand-in's serial. */
	public static void writeLicence(File file, Option... options) {
		file.getParentFile().mkdirs();
		Device d = new Device();
		d.setSerial(device().getSerialString());
		for (Option o : options) {
			d.getOptions().add(o);
		}
		License license = new License();
		license.getDevices().add(d);
		LicenseHandler handler = new LicenseHandler();
		handler.setLicense(license);
		if (!handler.saveLicenseDataToFile(file)) throw new AssertionError("could not write " + file);
	}
}
