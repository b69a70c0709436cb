/*
 * Request with report ID 0x02 and a one-byte payload; it waits for an answer of identity "3", the
 * identity IdentifyInReport returns.
 */
package de.talvatia.hid;

import java.nio.ByteBuffer;

public class IdentifyOutReport extends OutReport {
	private byte dummy;

	public IdentifyOutReport() {
		super(0x02, 1, 1);
		dummy = 0;
	}

	@Override
	public String getInReportIdentity() {
		return Integer.toHexString(0x03);
	}

	@Override
	public void addToBuffer(ByteBuffer buffer) {
		buffer.put(dummy);
	}

	@Override
	public void extractBufferData(ByteBuffer buffer) {
		dummy = buffer.get();
	}

}
