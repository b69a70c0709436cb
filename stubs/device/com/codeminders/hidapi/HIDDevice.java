// Stand-in for the hidapi library (com.codeminders:hidapi 1.1): an open handle on the simulated
// USB device (SimulatedDevice). It fails like a real handle once the device is pulled or restarts.
package com.codeminders.hidapi;

import java.io.IOException;
import java.io.UncheckedIOException;

public class HIDDevice {

	/**
	 * Connection number of the device when this handle was opened.
	 */
	private final long connection;
	private boolean closed = false;

	HIDDevice(long connection) {
		this.connection = connection;
	}

	public void close() throws IOException {
		closed = true;
	}

	public int write(byte[] data) throws IOException {
		if (closed) {
			throw new IOException("device closed");
		}
		return SimulatedDevice.get().write(connection, data);
	}

	/**
	 * Like the native call, throws an (here unchecked) IOException when the device is gone.
	 */
	public int readTimeout(byte[] buf, int timeoutMs) {
		try {
			if (closed) {
				throw new IOException("device closed");
			}
			return SimulatedDevice.get().read(connection, buf, timeoutMs);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
