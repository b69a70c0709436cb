package de.talvatia.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.util.Callback;

/**
 * AbstractProcess
 * Generic wrapper around an external process
 * 
 *
 */
public abstract class AbstractProcess {

	protected String cmd= null;
	protected List<String> params= new ArrayList<>();
	protected Process process;

	// Handlers
	protected Callback<String, Object> inputHandler= null;
	protected Callback<String, Object> errorHandler= null;
	
	public AbstractProcess() {
		
	}

	public abstract void start() throws IOException;
	
	
	public abstract void update();
	
	
	public void setCommand(String cmd) {
		this.cmd= cmd;
	}
	
	
	public void addParam(String param) {
		params.add(param);
	}
	
	
	public void addParams(List<String> params) {
		this.params.addAll(params);
	}


	/**
	 * Set the input handler for interprocess end of process communication.
	 * 
	 * @param inputHandler
	 */
	public void setInputHandler(Callback<String, Object> inputHandler) {
		this.inputHandler= inputHandler;
	}

	
	/**
	 * Set the error handler for interprocess end of process communication.
	 * 
	 * @param errorHandler
	 */
	public void setErrorHandler(Callback<String, Object> errorHandler) {
		this.errorHandler= errorHandler;
	}
	
	
	public void terminate() {
		// destroy() is only called while the process is still running.
		if (null!=process && !isTerminated()) {
			process.destroy();
		}
	}
	

	/**
	 * @return true if there is no process or it has exited
	 */
	public boolean isTerminated() {
		if (null!=process) {
			try {
				// exitValue() throws IllegalThreadStateException while the process is running,
				// which is used here as the liveness test.
				process.exitValue();
				return true;
			} catch(IllegalThreadStateException e) {
				return false;
			}
		}
		return true;
	}
	
	
	/**
	 * @return exit value, or null if there is no process or it is still running
	 */
	public Integer getExitValue() {
		if (null!=process ) {
			try {
				return Integer.valueOf(process.exitValue());
			} catch (IllegalThreadStateException e) {
			}
		}
		return null;
	}
	
	
	@Override
	public String toString() {
		// Concatenates the command with the list's text form, e.g. "tool[-a, -b]".
		return this.cmd+this.params;
	}
}
