/*
 * Runs a TCP server: each incoming line goes to an SCPIHandler, and each non-null result is sent
 * back as a string over the same socket. ServerHandler drives the lifecycle through createServer
 * and socketConnect. FxSocketListener reacts to socket events; when the socket closes while in
 * use, it clears the in-use flag and starts a fresh server for the next client. TcpServerObject
 * adapts FxSocketServer to ServerObject.
 */
package de.talvatia.application;

import com.valberix.parser.SCPIResult;

import de.talvatia.scpi.SCPIHandler;

import socketfx.FxSocketServer;
import socketfx.SocketListener;

public class ScpiTcpServerHandler extends ServerHandler {

	private SCPIHandler scpiHandler;
	public static enum SocketConnectionDisplayState{DISCONNECTED, WAITING, CONNECTED, AUTOCONNECTED, AUTOWAITING};
	

	public ScpiTcpServerHandler(int socketPort, SCPIHandler scpiHandler) {
		super(socketPort);
		this.scpiHandler = scpiHandler;
	}

	@Override
	protected ServerObject createServer() {
		// Each new server gets its own listener.
		FxSocketListener listener =  new FxSocketListener();
   	    return new TcpServerObject(
   	    		new FxSocketServer(listener, getSocketPort(), 0)
   	    );
	}
	
	/**
	 * The message is dropped when no socket is in use or no server exists. This method shares its
	 * lock with the reconnect in onClosedStatus, so a send never overlaps a server swap.
	 */
	public synchronized void sendMessage(String sc){
		if(isSocketUsed() && server != null){
			// The cast holds because createServer always wraps an FxSocketServer.
			FxSocketServer tcpServer = (FxSocketServer)server.getObject();
			if(tcpServer!=null)
				tcpServer.sendMessage(sc);
		}
	}
	public synchronized void sendMessage(byte[] sc){
		if(isSocketUsed() && server != null){
			FxSocketServer tcpServer = (FxSocketServer)server.getObject();
			if(tcpServer!=null)
				tcpServer.sendMessage(sc);
		}
	}
	
	
	protected class FxSocketListener implements SocketListener{
        public void onMessage(String line){
        	// Null or empty lines are ignored. One line may yield several results, and each is
        	// sent on its own.
        	if (line!=null && !line.equals("")){
        		for(SCPIResult res: scpiHandler.accept(line)){
        			if(res != null)
						sendMessage(res.toString());
        		}
        	}
        }

        public void onClosedStatus(boolean isClosed){
            if (isClosed){
           	    // Checking the in-use flag under the handler lock makes reconnection happen once
           	    // per close. It also means a close caused by stopServer, which clears the flag
           	    // first, does not restart the server.
           	    synchronized(ScpiTcpServerHandler.this){
           	    if(isSocketUsed()){
            	  setSocketUsed(false);
                  getApplication().log("socket state " + SocketConnectionDisplayState.AUTOWAITING);
           	      // Server is still running.
           	      // Let's start again.
           	      socketConnect();
           	    }
           	    }
            }else{
            	// An open socket is marked in use, which enables sendMessage and the periodic
            	// updateServer calls.
            	setSocketUsed(true);
                getApplication().log("socket state " + SocketConnectionDisplayState.AUTOCONNECTED);
            }
        }
    }

    protected class TcpServerObject  implements ServerObject  {
	  
	  private FxSocketServer socket;
	  
	  public TcpServerObject(FxSocketServer socket){
		  this.socket = socket;
	  }
	  
	  @Override
	  public void start() {
		  socket.connect();
	  }

	  @Override
	  public void stop() {
		  socket.shutdown();
	  }

	  @Override
	  public String getName() {
		  return socket!= null ? socket.getClass().getCanonicalName() : "NULL" ;
	  }

	  @Override
	  public FxSocketServer getObject() {
		  return socket;
	  }

  }

}
