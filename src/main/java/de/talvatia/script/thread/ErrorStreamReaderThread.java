/*
 * Handles each line read from a script's error stream by logging it through the application and,
 * when a script window is attached, echoing it with an "ERROR: " prefix; it needs no setup or
 * teardown.
 */
package de.talvatia.script.thread;

import de.talvatia.gui.fx.Application;

import java.io.InputStream;

import javafx.beans.property.SimpleStringProperty;

public class ErrorStreamReaderThread extends StreamReaderThread {

	public ErrorStreamReaderThread(InputStream stream, ScriptWindow window) {
		super(stream, window);
	}

	@Override
	protected boolean scriptMainLoop(SimpleStringProperty line) {
		Application.getInstance().log("SCRIPT ERROR STREAM: " + line.getValue());
		if (scriptWindow != null) {
			try {
				writeLine("ERROR: " + line.getValue());
			} catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void cleanup() { }

	@Override
	protected void initialize() { }

}
