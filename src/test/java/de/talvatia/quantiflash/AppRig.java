package de.talvatia.quantiflash;

import de.talvatia.gui.fx.IController;

import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;

/**
 * Test helper: starts the program's Application class (quantiFlash or its mcLED variant) the way
 * its main does, once per JVM, in a fresh user.home, and waits until the main window shows.
 * Surefire gives each test class its own JVM.
 */
public final class AppRig {

	private static Application app;

	private AppRig() {}

	public static synchronized Application start(Class<? extends Application> appClass, String... args) throws Exception {
		if (app == null) {
			System.setProperty("user.home", Files.createTempDirectory("apprig-home").toString());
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

	/** Waits until the device stand-in is connected and its initial read is done. */
	public static void awaitConnected() throws InterruptedException {
		await("connect and initial read", () -> qft().getAppData().device.connected.get() && qft().getConnector() != null
				&& qft().getConnector().isInitialized() && qft().getAppData().loadPulseShapesCompleted());
	}
}
