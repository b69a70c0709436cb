package de.talvatia.script;

/**
 * This exception is thrown when a script does not conform to the APES API
 * or it has not a valid format, i.e. its not a script at all.
 */
public class InvalidScriptException extends Exception{
	/**
	 * Checked exception; ScriptManager logs it for the one file and skips that file rather than
	 * aborting the directory scan.
	 */
	public InvalidScriptException() {
		super();
	}
	
	public InvalidScriptException(String message) {
		super(message);
	}
	
	public InvalidScriptException(Throwable cause) {
		super(cause);
	}
	
	public InvalidScriptException(String message, Throwable cause) {
		super(message, cause);
	}
}
