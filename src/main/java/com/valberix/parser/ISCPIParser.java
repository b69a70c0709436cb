/*
 * Contract for a parser: register command handlers, then parse input into results.
 */
package com.valberix.parser;

import java.util.List;

public interface ISCPIParser {
	
	void addHandler(String command, SCPICommandHandler handler);	
	List<SCPIResult> accept(String input) throws SCPIMissingHandlerException;
	
}
