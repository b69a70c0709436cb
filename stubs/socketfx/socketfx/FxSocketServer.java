/*
 * Stand-in replacement for the socketfx library (outside code no registry serves), written from
 * its callers in de.talvatia.application and de.talvatia.quantiflash. Only the called members.
 */
package socketfx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javafx.application.Platform;

/**
 * TCP server for one client: connect() listens on a background thread and accepts a single
 * client; each text line it sends goes to the listener's onMessage, and the end of the connection
 * (client close, I/O error or shutdown) is reported once by onClosedStatus(true). An instance is
 * not reused: to serve the next client the caller creates a new one. Text is ISO-8859-1, so binary
 * blocks pass unchanged.
 */
public class FxSocketServer {

	private final SocketListener listener;
	private final int port;
	private final int debugFlags;

	private ServerSocket serverSocket;
	private Socket socket;
	private OutputStream output;
	private boolean shutdown = false;
	private boolean closeReported = false;

	public FxSocketServer(SocketListener listener, int port, int debugFlags) {
		this.listener = listener;
		this.port = port;
		this.debugFlags = debugFlags;
	}

	public boolean debugFlagIsSet(int flag) {
		return (debugFlags & flag) != 0;
	}

	/**
	 * Returns at once; binding, accepting and reading happen on a daemon thread.
	 */
	public void connect() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				serve();
			}
		}, "FxSocketServer-" + port);
		thread.setDaemon(true);
		thread.start();
	}

	private void serve() {
		ServerSocket server;
		try {
			server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(port));
		} catch (IOException e) {
			// Never bound: no close is reported, so the caller does not restart in a loop.
			System.err.println("FxSocketServer: cannot listen on port " + port + ": " + e.getMessage());
			return;
		}
		synchronized (this) {
			if (shutdown) {
				closeQuietly(server);
				return;
			}
			serverSocket = server;
		}
		try {
			Socket client = server.accept();
			synchronized (this) {
				closeQuietly(server);
				if (shutdown) {
					closeQuietly(client);
					return;
				}
				socket = client;
				output = client.getOutputStream();
			}
			post(false, null);
			BufferedReader input = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
			String line;
			while ((line = input.readLine()) != null) {
				post(false, line);
			}
		} catch (IOException e) {
			// client gone, or shutdown closed the sockets
		}
		closeAll();
	}

	public void shutdown() {
		synchronized (this) {
			shutdown = true;
		}
		closeAll();
	}

	public void sendMessage(String msg) {
		sendMessage((msg + "\n").getBytes(StandardCharsets.ISO_8859_1));
	}

	public synchronized void sendMessage(byte[] msg) {
		if (output == null)
			return;
		try {
			output.write(msg);
			output.flush();
		} catch (IOException e) {
			closeQuietly(socket);
		}
	}

	private void closeAll() {
		boolean report;
		synchronized (this) {
			closeQuietly(socket);
			closeQuietly(serverSocket);
			output = null;
			report = !closeReported && serverSocket != null;
			closeReported = true;
		}
		if (report)
			post(true, null);
	}

	/**
	 * Hands a callback to the JavaFX Application Thread: a line when line is not null, else the
	 * closed status.
	 */
	private void post(final boolean closed, final String line) {
		try {
			Platform.runLater(new Runnable() {
				public void run() {
					if (line != null)
						listener.onMessage(line);
					else
						listener.onClosedStatus(closed);
				}
			});
		} catch (IllegalStateException e) {
			// JavaFX has already exited (shutdown hook)
		}
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			// nothing to do
		}
	}
}
