/*
 * Token kinds, each with a regular expression; tokenTypes caches values() in declaration order.
 */
package com.valberix.parser;

enum SCPITokenType {

	COLON(":"),
	SEMICOLON(";"),
	COMMA(","),
	QUOTEDSTRING("\"[^\"]*?\""),
	COMMAND("[a-zA-Z0-9*_?\\.\\-]+"),
	ARGUMENT("[a-zA-Z0-9\\.\\-]+"),
	WHITESPACE("[ \t]+"),	
	NEWLINE("[\r\n]+");

	final String pattern;
	SCPITokenType(String pattern) {
		this.pattern = pattern;
	}


	static final SCPITokenType[] tokenTypes = SCPITokenType.values();

}
