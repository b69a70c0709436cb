/*
 * Binds Python script files to the shared Script base, passing the file and the header-extraction
 * flag straight to the superclass constructor without adding behaviour.
 */
package de.talvatia.script.python;

import de.talvatia.script.InvalidScriptException;
import de.talvatia.script.MalformedParameterValueException;
import de.talvatia.script.Script;
import de.talvatia.script.UnsupportedScriptVersionException;

import java.io.File;
import java.io.IOException;

public class PythonScript extends Script {

	public PythonScript(File scriptFile, boolean extractHeader) throws IOException, InvalidScriptException, UnsupportedScriptVersionException, MalformedParameterValueException {
		super(scriptFile, extractHeader);
	}

}
