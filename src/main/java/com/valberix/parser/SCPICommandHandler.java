/*
 * Callback run for a command, with or without channel numbers.
 */
package com.valberix.parser;

public interface SCPICommandHandler {
	public SCPIResult handle(Integer[] channels, String[] args);
	public SCPIResult handle(String[] args);
}
