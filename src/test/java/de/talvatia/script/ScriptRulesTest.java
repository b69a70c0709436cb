/*
 * Checks the script rules without launching the program. The static setup points user.home at a
 * temporary folder, starts the JavaFX platform and registers an App whose SoftwareVersion is SW_V,
 * so qtf_version checks compare against that value. One test fills a folder with scripts and
 * checks which ones ScriptManager lists and under what names, and another writes one script per
 * version case and expects the Script constructor to accept it or throw. The last test builds
 * parameter controls on the FX thread and follows the factory's valid flag as values change,
 * handing any failure back through a CompletableFuture.
 */
package de.talvatia.script;

import static org.junit.jupiter.api.Assertions.*;

import de.talvatia.script.gui.ParameterControl;
import de.talvatia.script.gui.ParameterControlFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the script runner rests on: which files count as scripts and how their INI header is
 * read, the qtf_version operators, and the checks of the parameter form (data types, mandatory,
 * choice values).
 */
class ScriptRulesTest {

	/** The program's application, not launched; its software version (1.6.85) set as init() does. */
	static class App extends de.talvatia.quantiflash.Application {
		/**
		 * Copies SW_V into the field the version checks read.
		 */
		App() { SoftwareVersion = SW_V; }
	}

	@TempDir
	static Path dir;

	@BeforeAll
	static void start() {
		// Set before the platform and the application start, so paths built from user.home
		// afterwards land in the temporary folder.
		System.setProperty("user.home", dir.toString());
		// Platform.startup may run only once per JVM; a second call throws IllegalStateException.
		Platform.startup(() -> {});
		de.talvatia.gui.fx.Application.setInstance(new App());
	}

	static File write(Path folder, String name, String... lines) throws Exception {
		// Writes each string as one line in UTF-8 and replaces an existing file, which the version
		// test relies on when it rewrites v.py.
		return Files.write(folder.resolve(name), List.of(lines)).toFile();
	}

	@Test
	void scriptsAreFoundByTheirIniHeader() throws Exception {
		Path folder = Files.createDirectory(dir.resolve("scripts"));
		// a.py lists [param_b] before [param_a] with an [other] section between them, and writes
		// the key as "Name", to test section order, non-param sections and key case.
		write(folder, "a.py", "# @inistart", "# [script]", "# name = Blink", "# [param_b]", "# Name = count",
				"# datatype = int", "# [other]", "# name = skipped", "# [param_a]", "# name = mode", "# @iniend", "print(1)");
		// Same script name as a.py, written without spaces, so the second one found is listed as
		// "Blink 2".
		write(folder, "b.py", "#@inistart", "#[script]", "#name=Blink", "#@iniend");
		// No [script] section, so the script is listed as "noname".
		write(folder, "c.r", "# @inistart", "# [param1]", "# name = x", "# @iniend");
		// Neither plain.py, which has no header, nor d.PY, with an upper-case extension, is among
		// the three expected names.
		write(folder, "plain.py", "print(1)");
		write(folder, "d.PY", "# @inistart", "# [script]", "# name = Upper", "# @iniend");

		ScriptManager manager = new ScriptManager(folder.toFile());
		List<String> names = new ArrayList<>();
		for (Script s : manager.getScripts()) names.add(s.getScriptName());
		// Natural order, so the comparison does not depend on the order in which files are
		// scanned.
		names.sort(null);
		assertEquals(List.of("Blink", "Blink 2", "noname"), names);

		Script a = new Script(folder.resolve("a.py").toFile(), true);
		assertEquals(ScriptType.PYTHON, a.getScriptType());
		// Parameters keep file order (count from param_b, then mode from param_a); [other] is not
		// a parameter, and "Name" is read as NAME.
		assertEquals(2, a.getParameters().size());
		assertEquals("count", a.getParameters().get(0).get(Script.Keys.NAME));
		assertEquals("int", a.getParameters().get(0).get(Script.Keys.DATATYPE));
		assertEquals("mode", a.getParameters().get(1).get(Script.Keys.NAME));
	}

	@Test
	void qtfVersionOperators() throws Exception {
		// {required version, operator or null (eq), accepted by software 1.6.85?}
		String[][] cases = {
				{"1.6.85", null, "yes"}, {"1.6.84", null, "no"}, {"1.6.85", "eq", "yes"},
				{"1.6.85", "gte", "yes"}, {"1.6.86", "gte", "no"}, {"1.6.84", "gt", "yes"}, {"1.6.85", "gt", "no"},
				{"1.6.85", "lte", "yes"}, {"1.6.84", "lte", "no"}, {"1.7", "lt", "yes"}, {"1.6.85", "lt", "no"}};
		Path folder = Files.createDirectory(dir.resolve("versions"));
		// Each case rewrites v.py; without an operator a bare "#" line is written, so the default
		// eq applies. For example, "1.7 lt" is accepted because 1.6.85 is lower in its second part
		// (6 < 7).
		for (String[] c : cases) {
			File f = write(folder, "v.py", "# @inistart", "# [script]", "# name = V", "# qtf_version = " + c[0],
					c[1] == null ? "#" : "# qtf_version_operator = " + c[1], "# @iniend");
			String what = c[1] + " " + c[0];
			if (c[2].equals("yes"))
				assertDoesNotThrow(() -> new Script(f, true), what);
			else
				assertThrows(UnsupportedScriptVersionException.class, () -> new Script(f, true), what);
		}
		// A version that is not numeric raises MalformedParameterValueException rather than a
		// version error.
		File bad = write(folder, "bad.py", "# @inistart", "# [script]", "# qtf_version = one.two", "# @iniend");
		assertThrows(MalformedParameterValueException.class, () -> new Script(bad, true));
	}

	static HashMap<String, String> config(String... keyValues) {
		HashMap<String, String> map = new HashMap<>();
		// Takes arguments in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
		// at keyValues[i + 1].
		for (int i = 0; i < keyValues.length; i += 2) map.put(keyValues[i], keyValues[i + 1]);
		return map;
	}

	@Test
	void parameterFormChecksEachDataType() throws Exception {
		// Two existing files that differ only in extension, for the *.txt filter check.
		Path txt = Files.createFile(dir.resolve("data.txt"));
		Path csv = Files.createFile(dir.resolve("data.csv"));
		CompletableFuture<Void> done = new CompletableFuture<>();
		// The controls are JavaFX nodes, so they are built and changed on the FX thread.
		Platform.runLater(() -> {
			try {
				ParameterControlFactory factory = new ParameterControlFactory();
				ParameterControl count = factory.createParameterControl(config("datatype", "int", "value", "3", "mandatory", "true"));
				ParameterControl gain = factory.createParameterControl(config("datatype", "double"));
				ParameterControl mode = factory.createParameterControl(config("datatype", "choice", "values", "slow,fast", "value", "fast"));
				ParameterControl pick = factory.createParameterControl(config("datatype", "choice", "values", "a,b", "mandatory", "true"));
				ParameterControl file = factory.createParameterControl(config("datatype", "file", "filter", "*.txt", "value", txt.toString()));
				ParameterControl folder = factory.createParameterControl(config("datatype", "directory", "value", dir.toString()));
				// "TRUE" is read back as "true" below.
				ParameterControl flag = factory.createParameterControl(config("datatype", "boolean", "value", "TRUE"));
				ParameterControl other = factory.createParameterControl(config("datatype", "colour"));

				assertEquals(List.of("slow", "fast"), ((ComboBox<?>) mode.getInputControl()).getItems());
				assertEquals("fast", mode.getStringValue());
				assertEquals("true", flag.getStringValue());
				assertTrue(other.getInputControl() instanceof TextField);
				// False because pick is mandatory and has no value yet; setting "b" makes the form
				// valid.
				assertFalse(factory.validateControls(), "mandatory choice without a value");
				pick.setStringValue("b");
				assertTrue(factory.validProperty().get());

				// each value change re-checks the form
				String[][] values = {{"3.5", "no"}, {"", "no"}, {"4", "yes"}};
				for (String[] v : values) {
					count.setStringValue(v[0]);
					assertEquals(v[1].equals("yes"), factory.validProperty().get(), "int " + v[0]);
				}
				gain.setStringValue("x");
				assertFalse(factory.validProperty().get());
				gain.setStringValue("");
				assertTrue(factory.validProperty().get(), "an optional number may stay empty");
				gain.setStringValue("2.5");
				assertTrue(factory.validProperty().get());
				file.setStringValue(csv.toString());
				assertFalse(factory.validProperty().get(), "file filter");
				file.setStringValue(txt.toString());
				// The file is reset to the .txt path first, so only the missing folder makes the
				// form invalid.
				folder.setStringValue(dir.resolve("missing").toString());
				assertFalse(factory.validProperty().get());
				folder.setStringValue(dir.toString());
				assertTrue(factory.validProperty().get());
				done.complete(null);
			} catch (Throwable t) {
				// Any failure, assertions included, is passed on to the waiting test thread.
				done.completeExceptionally(t);
			}
		});
		try {
			done.get(20, TimeUnit.SECONDS);
		} catch (java.util.concurrent.ExecutionException e) {
			// Rethrows the assertion itself, so the test reports its message rather than an
			// ExecutionException.
			if (e.getCause() instanceof AssertionError) throw (AssertionError) e.getCause();
			throw e;
		}
	}
}
