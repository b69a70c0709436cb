package de.talvatia.common;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * @brief A simple way to handle processes in a threaded way
 */
public class ThreadedProcess extends AbstractProcess {
	
	// INPUT BUFFER
	protected ConcurrentLinkedQueue<String> inputBuffer = new ConcurrentLinkedQueue<String>();
	
	// ERROR BUFFER
	protected ConcurrentLinkedQueue<String> errorBuffer = new ConcurrentLinkedQueue<String>();
	
	/**
	 * Start process (does nothing here)
	 * 
	 */
	@Override
	public void start() throws IOException 
	{
	}
	
	/**
	 * Check the process' buffers and steps
	 */
	@Override
	public void update() {
		// start launches nothing here, so handlers receive only lines that something else has
		// queued in inputBuffer or errorBuffer.
		handleStreams();
	}
	
	/**
	 * Handle process stream
	 */
	public void handleStreams() {
		
		// Drains every queued line; lines are removed even when no handler is set, so they are
		// then dropped.
		while (!inputBuffer.isEmpty()) {
			
			String line = inputBuffer.poll();
			if (inputHandler != null) inputHandler.call(line);
		}

		while (!errorBuffer.isEmpty()) {
			
			String line = errorBuffer.poll();
			if (errorHandler != null) errorHandler.call(line);
		}
	}
}
