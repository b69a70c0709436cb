/*
 * Checked exception for a script version that is not supported; it only passes its message and
 * cause to Exception.
 */
package de.talvatia.script;

public class UnsupportedScriptVersionException extends Exception {
	
	public UnsupportedScriptVersionException() {
		super();
	}

	public UnsupportedScriptVersionException(String message) {
		super(message);
	}

	public UnsupportedScriptVersionException(Throwable t) {
		super(t);
	}

	public UnsupportedScriptVersionException(String message, Throwable t) {
		super(message, t);
	}
	
}
