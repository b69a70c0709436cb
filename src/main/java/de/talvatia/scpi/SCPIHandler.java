/*
 * Passes each command line to the parser and turns an unmatched header into a queued -113
 * Undefined header event that carries the command text. The queue holds the same ESR object, so
 * bits it sets show in ESR.
 */
package de.talvatia.scpi;

import com.valberix.parser.ISCPIParser;
import com.valberix.parser.SCPIMissingHandlerException;
import com.valberix.parser.SCPIResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SCPIHandler {
	protected final ISCPIParser parser;

	protected final AtomicInteger ESR = new AtomicInteger();
	protected final ScpiEventQueue eventQueue = new ScpiEventQueue(ESR);

	public SCPIHandler(ISCPIParser parser) {
		this.parser = parser;
	}

	public List<SCPIResult> accept(String command) {
		try {
			return parser.accept(command);
		} catch(SCPIMissingHandlerException e) {
			eventQueue.add(new ScpiEvent(ScpiErrorType.UNDEFINED_HEADER, command));
			// Callers get an empty list rather than null.
			return new ArrayList<SCPIResult>();
		}
	}
}
