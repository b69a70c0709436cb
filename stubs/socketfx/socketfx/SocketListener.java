/*
 * Stand-in replacement for the socketfx library (outside code no registry serves), written from
 * its callers in de.talvatia.application and de.talvatia.quantiflash. Only the called members.
 */
package socketfx;

/**
 * Callbacks of an FxSocketServer; both run on the JavaFX Application Thread.
 */
public interface SocketListener {

	/**
	 * One text line received from the client, without its line end.
	 */
	void onMessage(String line);

	/**
	 * false when a client has connected, true when the connection (and the server) has closed.
	 */
	void onClosedStatus(boolean isClosed);
}
