package de.talvatia.quantiflash;

import com.codeminders.hidapi.SimulatedDevice;

import de.talvatia.gui.fx.IController;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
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

	/** Polls every 20 ms for up to 20 s. */
	public static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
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

	/** The texts of the labels and buttons in the showing popups. */
	public static List<String> popupTexts() {
		return fx(() -> {
			List<String> texts = new ArrayList<>();
			for (Window window : Window.getWindows()) {
				if (window instanceof Popup && window.isShowing()) {
					for (Node root : ((Popup) window).getContent()) {
						for (Node node : root.lookupAll("*")) {
							if (node instanceof Labeled) texts.add(((Labeled) node).getText());
						}
					}
				}
			}
			return texts;
		});
	}

	/** Waits until the device stand-in is connected and its initial read is done. */
	public static void awaitConnected() throws InterruptedException {
		await("connect and initial read", () -> qft().getAppData().device.connected.get() && qft().getConnector() != null
				&& qft().getConnector().isInitialized() && qft().getAppData().loadPulseShapesCompleted());
	}
}
