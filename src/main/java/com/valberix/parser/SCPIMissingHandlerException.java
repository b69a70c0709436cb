package com.valberix.parser;

public class SCPIMissingHandlerException extends SCPIException {

	/**
	 * Package-private constructor: only classes in com.valberix.parser can create this.
	 */
	SCPIMissingHandlerException(String message) {
		super(message);		
	}

}
