/*
 * Starts the full program, points its Python launcher directory at the temporary folder, adds the
 * SCRIPTS menu, loads a folder holding one script and runs it. The script prints '#' lines that
 * the program acts on: task text and progress appear in the "Executing" popup, a variable is
 * stored and read back, and #set fills a HOME-menu field. Console, input and confirm requests each
 * block on one stdin line until the test answers through the console or a popup. The script echoes
 * each answer, so the console text shows they arrived in order. The test then waits for the error
 * popup and for the run to end.
 */
package de.talvatia.script;

import static de.talvatia.quantiflash.AppRig.awaitFx;
import static de.talvatia.quantiflash.AppRig.button;
import static de.talvatia.quantiflash.AppRig.fx;
import static org.junit.jupiter.api.Assertions.*;

import de.talvatia.gui.fx.Controller;
import de.talvatia.gui.fx.MenuController;
import de.talvatia.gui.fx.Popup;
import de.talvatia.quantiflash.AppRig;
import de.talvatia.quantiflash.Const;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs a Python script through the script menu of the running program: the menu is added as
 * onShow does on Windows, and the Windows launcher path that ScriptManager builds
 * ("<launcher dir>\python.exe") is a file name on Linux, linked here to python3.
 */
class ScriptRunnerTest {

	/**
	 * The header declares count (int, default 3, mandatory) and mode (choice, default fast); ask()
	 * prints a request line and returns the next stdin line, so the script blocks until the
	 * program answers.
	 */
	static final String SCRIPT = String.join("\n",
			"# @inistart",
			"# [script]",
			"# name = Runner Test",
			"# [param1]",
			"# name = count",
			"# datatype = int",
			"# value = 3",
			"# mandatory = true",
			"# [param2]",
			"# name = mode",
			"# datatype = choice",
			"# values = slow,fast",
			"# value = fast",
			"# @iniend",
			"import argparse, os, sys",
			"p = argparse.ArgumentParser()",
			"p.add_argument('--count', type=int)",
			"p.add_argument('--mode')",
			"a = p.parse_args()",
			"def ask(line):",
			"    print(line, flush=True)",
			"    return sys.stdin.readline().strip()",
			"print('args %d %s %s' % (a.count, a.mode, os.environ.get('QUANTIFLASH_GUI_CONTROL')))",
			"print('#task=Blinking')",
			"print('#progress=40')",
			"print('#var shared=42')",
			"print('var ' + ask('#var shared'))",
			"print('#set MenuHomeController.TextFieldCountRate=123')",
			"print('console ' + ask('#console=show'))",
			"print('input ' + ask('#input=Your name?'))",
			"print('confirm ' + ask('#confirm=Go on?|Yes|No'))",
			"print('#error=boom')",
			"");

	@TempDir
	static Path dir;

	/**
	 * Returns the first showing Popup whose .popup-headline label starts with the given text, or
	 * null, so awaitFx keeps polling until it appears.
	 */
	static Popup popup(String headlineStart) {
		for (Window w : Window.getWindows()) {
			if (w instanceof Popup && w.isShowing()) {
				Label headline = (Label) ((Popup) w).getContent().get(0).lookup(".popup-headline");
				if (headline.getText().startsWith(headlineStart)) return (Popup) w;
			}
		}
		return null;
	}

	/**
	 * The console is told apart from other stages by its title.
	 */
	static Stage console() {
		for (Window w : Window.getWindows())
			if (w instanceof Stage && w.isShowing() && "Script Communication Window".equals(((Stage) w).getTitle())) return (Stage) w;
		return null;
	}

	@Test
	void scriptTalksToTheProgram() throws Exception {
		Path scripts = Files.createDirectory(dir.resolve("scripts"));
		Files.writeString(scripts.resolve("runner.py"), SCRIPT);
		// the interpreter itself, not a launcher shim that goes by its own file name
		Process where = new ProcessBuilder("python3", "-c", "import sys; print(sys.executable)").start();
		Path python = Path.of(new String(where.getInputStream().readAllBytes()).trim());
		// On Linux "bin\python.exe" is a single file name in dir; the launcher directory dir/bin
		// set below plus "\python.exe" gives exactly this path.
		Files.createSymbolicLink(dir.resolve("bin\\python.exe"), python);

		final de.talvatia.gui.fx.Application app = AppRig.start(de.talvatia.quantiflash.Application.class);
		// The control handle exists once the HOME menu is built, and #set later writes into this
		// field.
		final TextField countRate = (TextField) awaitFx("the HOME menu", () -> Controller.getControlHandle("MenuHomeController.TextFieldCountRate"));
		app.getHighLevelQueue().setProperty(Const.scriptLauncherDirectoryPropertyPrefix + ScriptType.PYTHON, dir.resolve("bin").toString());

		final Button execute = fx(() -> {
			MenuController menu = app.addMenu("SCRIPTS", "/de/talvatia/quantiflash/templates/MenuScripts.fxml");
			menu.button.fire();
			TextField folder = (TextField) Controller.getControlHandle("MenuScriptsController.TextFieldDirectory");
			folder.setText(scripts.toString());
			// The ActionEvent makes the menu read the folder just typed in.
			folder.fireEvent(new ActionEvent());
			return (Button) menu.getPane().lookup("#ButtonExecuteScript");
		});
		@SuppressWarnings("unchecked")
		ComboBox<String> choice = (ComboBox<String>) Controller.getControlHandle("MenuScriptsController.ComboBoxSelectScript");
		// A skin exists only after the combo box has been shown.
		awaitFx("the shown script menu", () -> choice.getSkin());
		fx(() -> { choice.getSelectionModel().select("Runner Test"); return null; });
		// Execute is enabled once the form is valid with the defaults 3 and fast.
		awaitFx("the script's form", () -> !execute.isDisabled());
		fx(() -> { execute.fire(); return null; });

		// progress and task text in the "Executing" popup; the console opens on "#console=show"
		Popup task = awaitFx("the task popup", () -> popup("Executing \"Runner Test\""));
		// "#progress=40" is shown as 0.4 and "#task=Blinking" as a label in the same popup.
		awaitFx("task text and progress", () -> task.getContent().get(0).lookup(".progress-bar") instanceof ProgressBar
				&& ((ProgressBar) task.getContent().get(0).lookup(".progress-bar")).getProgress() == 0.4
				&& task.getContent().get(0).lookupAll(".label").stream().anyMatch(l -> "Blinking".equals(((Label) l).getText())));
		Stage console = awaitFx("the console", () -> console());
		TextArea display = (TextArea) console.getScene().getRoot().lookup(".text-area");
		// The defaults reach argparse, the program sets QUANTIFLASH_GUI_CONTROL to ON, and "#var
		// shared" returns the 42 stored just before it.
		awaitFx("arguments and the variable", () -> display.getText().contains("args 3 fast ON\nvar 42\n"));
		awaitFx("#set reaching the count-rate field", () -> "123".equals(countRate.getText()));

		fx(() -> {
			// "go" answers "#console=show"; the next requests come after it, in order.
			TextField input = (TextField) console.getScene().getRoot().lookup(".text-field");
			input.setText("go");
			input.fireEvent(new ActionEvent());
			return null;
		});
		Popup ask = awaitFx("the input popup", () -> popup("Your name?"));
		fx(() -> {
			((TextField) ask.getContent().get(0).lookup(".text-field")).setText("Ada");
			button(ask, "OK").fire();
			return null;
		});
		Popup confirm = awaitFx("the confirm popup", () -> popup("Go on?"));
		fx(() -> { button(confirm, "Yes").fire(); return null; });

		awaitFx("the error popup", () -> popup("SCRIPT ERROR: boom"));
		// The three echoed answers must appear in the order the script asked for them.
		assertTrue(fx(() -> display.getText()).contains("console go\ninput Ada\nconfirm Yes\n"));
		// the run counts as finished: the task ends and the button offers a new run
		awaitFx("the end of the run", () -> "Execute".equals(execute.getText()) && popup("Executing") == null);
	}
}
