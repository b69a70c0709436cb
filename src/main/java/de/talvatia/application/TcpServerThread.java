/*
 * Thread subclass that manages an FxSocketServer on a configurable port, 51019 by default, and
 * keeps running and connected flags under the instance lock. startServer creates and connects the
 * socket, while stopServer clears the flags and shuts it down. A shutdown hook also shuts the
 * socket down when the JVM exits. The listener discards incoming lines. It marks the socket
 * connected when it opens, and when it closes while connected, it reconnects with a new server.
 */
package de.talvatia.application;

import de.talvatia.gui.fx.Application;

import socketfx.FxSocketServer;
import socketfx.SocketListener;

public abstract class TcpServerThread extends Thread {

	private boolean serverRunning = false;
	private boolean socketConnected = false;
	private int socketPort = 51019;

	public TcpServerThread() {
		setName(getClass().getSimpleName());
		Runtime.getRuntime().addShutdownHook(new ShutDownThread());
	}

	public synchronized boolean isServerRunning() {
		return serverRunning;
	}

	public synchronized boolean isSocketConnected() {
		return socketConnected;
	}

	public synchronized void setSocketConnected(boolean socketConnected) {
		this.socketConnected = socketConnected;
	}

	public synchronized int getSocketPort() {
		return socketPort;
	}

	public synchronized void setSocketPort(int socketPort) {
		this.socketPort = socketPort;
	}

	/**
	 * Replaced by a new server on every connect, including each automatic reconnect.
	 */
	private FxSocketServer socket;

	protected FxSocketServer createServer() {
		FxSocketListener listener = new FxSocketListener();
		return new FxSocketServer(listener, getSocketPort(), 0);
	}

	private void socketConnect() {
		socket = createServer();
		socket.connect();
	}

	protected Application getApplication() {
		return Application.getInstance();
	}

	public synchronized void startServer() {
		getApplication().log("socket waiting");
		socketConnect();
		serverRunning = true;
	}

	public synchronized void stopServer() {
		serverRunning = false;
		if (socket != null) {
			// Logs only when the server's debug flag check passes.
			if (socket.debugFlagIsSet(8)) {
				Log.info("Shutting down Server Socket");
			}
			// Clearing the connected flag before shutdown keeps the close callback from
			// reconnecting.
			setSocketConnected(false);
			socket.shutdown();
		}
		socket = null;
	}

	/**
	 * The message is dropped unless a client is connected and a socket exists.
	 */
	public synchronized void sendMessage(String sc) {
		if (isSocketConnected() && socket != null)
			socket.sendMessage(sc);
	}

	class ShutDownThread extends Thread {
		public void run() {
			if (socket != null) {
				if (socket.debugFlagIsSet(8)) {
					Log.info("ShutdownHook: Shutting down Server Socket");
				}
				socket.shutdown();
			}
		}
	}

	public static enum SocketConnectionDisplayState {
		DISCONNECTED, WAITING, CONNECTED, AUTOCONNECTED, AUTOWAITING
	};

	protected class FxSocketListener implements SocketListener {
		/**
		 * Incoming lines are discarded.
		 */
		public void onMessage(String line) {

		}

		public void onClosedStatus(boolean isClosed) {
			if (isClosed) {
				// The check and reconnect run under the outer instance's lock, so each close
				// triggers at most one new server.
				synchronized (TcpServerThread.this) {
				if (isSocketConnected()) {
					setSocketConnected(false);
					getApplication().log(
							"socket state "
									+ SocketConnectionDisplayState.AUTOWAITING);
					// Server is still running.
					// Let's start again.
					socketConnect();
				}
				}
			} else {
				setSocketConnected(true);
				getApplication().log(
						"socket state "
								+ SocketConnectionDisplayState.AUTOCONNECTED);
			}
		}
	}

}
