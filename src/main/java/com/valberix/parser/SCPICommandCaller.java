/*
 * Pairs a handler with its parsed arguments and optional channel numbers so the command can run
 * later; execute calls the channel-taking overload only when channels is non-null.
 */
package com.valberix.parser;

class SCPICommandCaller {
		
	final SCPICommandHandler handler;
	final Integer[] channels;
	final String[] args;
	
	public SCPICommandCaller(SCPICommandHandler handler, String[] args) {
		this.handler = handler;
		this.channels = null;
		this.args = args;
	}
	
	public SCPICommandCaller(SCPICommandHandler handler, Integer[] channels, String[] args) {		
		this.handler  = handler;
		this.channels = channels;
		this.args     = args;		
	}
	
	public SCPIResult execute() {
		if (channels != null)
			return handler.handle(channels, args);
		return handler.handle(args);
	}
	
}
