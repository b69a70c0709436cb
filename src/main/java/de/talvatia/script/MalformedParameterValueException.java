package de.talvatia.script;

/**
 * This exception is thrown when parameters values in plugin scripts do not conform to the APES API
 */
public class MalformedParameterValueException extends Exception{
	/**
	 * Raised when the qtf_version value cannot be parsed; ScriptManager logs it and skips that
	 * script.
	 */
	public MalformedParameterValueException() {
		super();
	}
	
	public MalformedParameterValueException(String message) {
		super(message);
	}
	
	public MalformedParameterValueException(Throwable cause) {
		super(cause);
	}
	
	public MalformedParameterValueException(String message, Throwable cause) {
		super(message, cause);
	}
}
