/*
 * Launches an external command and polls its standard output and standard error line by line,
 * passing each line to the inherited input and error handlers. start must run first, because it
 * creates both readers. Each later update call drains only the lines that are ready, without
 * blocking, reading standard output before standard error.
 */
package de.talvatia.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * @brief A simple way to handle processes
 */
public class SimpleProcess extends AbstractProcess {
	
	// INPUT STREAM
	private BufferedReader inputReader = null;
	
	// ERROR STREAM
	private BufferedReader errorReader = null;

	public SimpleProcess()
	{
		
	}
	
	/**
	 * Start process
	 * 
	 */
	@Override
	public void start() throws IOException 
	{
		// With no command set, nothing is launched and both readers stay null, so update does
		// nothing.
		if (cmd != null)
		{
			List<String> list = new ArrayList<String>();
			list.add(cmd);
			// The command comes first and its parameters follow, because ProcessBuilder takes the
			// program followed by its arguments.
			list.addAll(params);
			
			this.process = new ProcessBuilder(list).start();
			
			inputReader = new BufferedReader( new InputStreamReader( this.process.getInputStream() ));
			errorReader = new BufferedReader( new InputStreamReader( this.process.getErrorStream() ));
		}
	}
	
	/**
	 * Check the process' buffers and steps
	 */
	@Override
	public void update() {
		try {
			String line;
			while( inputReader != null && inputReader.ready() ){
				
				line = inputReader.readLine();
				// A null line means the stream has ended, so the reader is closed and dropped.
				// Later update calls then skip that stream.
				if( line == null ) { inputReader.close(); inputReader = null; break; }
				if (inputHandler != null) inputHandler.call(line);
			}
			
			while( errorReader != null && errorReader.ready() ){
				
				line = errorReader.readLine();
				if( line == null ) { errorReader.close(); errorReader = null; break; }
				if (errorHandler != null) errorHandler.call(line);
			}
		}
		catch( IOException e ) {
			
			e.printStackTrace();
		}
	}
}
