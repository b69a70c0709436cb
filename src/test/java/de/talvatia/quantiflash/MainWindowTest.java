package de.talvatia.quantiflash;

import static de.talvatia.quantiflash.AppRig.*;
import static org.junit.jupiter.api.Assertions.*;

import com.codeminders.hidapi.SimulatedDevice;

import de.talvatia.gui.fx.MenuController;

import java.util.List;

import javafx.scene.control.Label;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The start: the quantiFlash Application opens its window with every view loaded, the menus a
 * user may open, HOME first, and each menu button shows its own view.
 */
class MainWindowTest {

	@BeforeAll
	static void start() throws Exception {
		AppRig.start(Application.class);
	}

	@Test
	void windowShowsItsMenus() throws Exception {
		assertEquals("quantiFlash 1.6.85", fx(() -> app().getPrimaryStage().getTitle()));
		assertNotNull(controller("main"));
		for (String id : List.of("FILE", "HOME", "SPECTRUM", "SETTINGS", "SERVICE", "HELP"))
			assertNotNull(controller(id), id);
		// SPECTRUM needs a multicolour device, SERVICE the service mode
		for (String id : List.of("SPECTRUM", "SERVICE"))
			assertFalse(fx(() -> ((MenuController) controller(id)).button.isVisible()), id);
		MenuController home = controller("HOME");
		assertTrue(fx(() -> home.button.isSelected() && home.getPane().isVisible()));
		assertTrue(fx(() -> node("main", "LabelStatus").isVisible()));

		for (String id : List.of("FILE", "SETTINGS", "HELP", "HOME")) {
			MenuController menu = controller(id);
			fx(() -> menu.button.fire());
			for (String other : List.of("FILE", "HOME", "SETTINGS", "HELP"))
				assertEquals(other.equals(id), fx(() -> ((MenuController) controller(other)).getPane().isVisible()), id + " shows " + other);
		}

		// the device stand-in of the test class path connects
		awaitConnected();
		await("the serial in the status line", () -> fx(() -> ((Label) node("main", "LabelStatus")).getText()).startsWith(SimulatedDevice.get().getSerialString()));
	}
}
