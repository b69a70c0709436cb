/*
 * Checked exception base for parser errors, carrying only a message.
 */
package com.valberix.parser;

public class SCPIException extends Exception {

	public SCPIException(String message) {
		super(message);		
	}
	
	
}
