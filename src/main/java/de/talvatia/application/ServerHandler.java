/*
 * Base for socket servers. Subclasses supply createServer, and socketConnect creates the server,
 * starts it and marks it in use. The constructor starts a Timer that calls updateServer every 200
 * ms after a 1 s delay, but only while the socket is in use. It also registers a shutdown hook
 * that cancels that timer and stops any current server.
 */
package de.talvatia.application;

import de.talvatia.gui.fx.Application;

import java.util.Timer;
import java.util.TimerTask;

public abstract class ServerHandler {
	
	  private Timer timer;
	  private boolean socketUsed = false;
	  private int socketPort = 0;
	  
	  protected ServerObject server;
	  
	  public ServerHandler(int socketPort) {
		  this.socketPort = socketPort;
	      timer = new Timer( );
	      timer.schedule( new ServerTimerTask( ), 1000, 200 );
	      Runtime.getRuntime().addShutdownHook( new ShutDownThread( ) );
	  }
	  
	  public synchronized boolean isSocketUsed() {
		  return socketUsed;
	  }
	  public synchronized void setSocketUsed(boolean socketUsed){
		  this.socketUsed = socketUsed;
	  }
	  public synchronized int getSocketPort() {
		  return socketPort;
	  }
	  public synchronized void setSocketPort(int socketPort){
		  this.socketPort = socketPort;
	  }

	  protected Application getApplication(){
		  return Application.getInstance();
	  }
	  
	  protected abstract ServerObject createServer();
	  
	  /**
	   * This method is not synchronized itself; the callers shown here, startServer and
	   * ScpiTcpServerHandler's close handler, call it while holding the instance lock.
	   */
	  protected void socketConnect(){
			server = createServer();
			server.start();
			setSocketUsed(true);
	  }
	  
	  public synchronized void startServer() {
	      getApplication().log("socket waiting");
	      Log.info("socket waiting");
	      socketConnect();
	  }
	  
	  public synchronized void stopServer() {
		  if(server != null){
		      Log.info("Shutting down Server Socket");
		      // Clearing the flag before stop() keeps the resulting close callback from
		      // reconnecting.
		      setSocketUsed(false);
		      server.stop();
		  }
	      server = null;
	  }
	  
	  public void updateServer(){}
	  
	  class ServerTimerTask extends TimerTask {
		  public void run( ) {
		      // Reads the field directly without taking the instance lock.
		      if (socketUsed)
		    	  updateServer();
		  }
	  }
	  
	  class ShutDownThread extends Thread{
		  public void run(){
			  if(timer != null)
				  timer.cancel();
			  if(server!=null){
				  Log.info("ShutdownHook: Shutting down Server " + server.getName());
				  server.stop();
			  }
		  }
	  }
	  
	  /**
	   * Adapter that lets the handler start, stop and name a server without knowing its type.
	   */
	  protected interface ServerObject {
		  public void start();
		  public void stop();
		  public String getName();
		  public Object getObject();
	  }


}
