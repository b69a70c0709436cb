/*
 * Parses the reply with ID 0x25 to a shape data request: a slot byte, a packet number, then up to
 * 30 16-bit samples.
 */
package de.talvatia.quantiflash.hid;

import de.talvatia.hid.InReport;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public class ReadShapeDataInReport extends InReport {

	public static final short maxNumberOfData = 30;
	public byte slot;
	private short packet;
	public short[] data;

	public ReadShapeDataInReport() {
		super(0x25, 1, 63);
	}

	public synchronized short getPacket() {
		return packet;
	}

	@Override
	public void extractBufferData(ByteBuffer buffer) {
		slot = buffer.get();
		packet = buffer.getShort();
		// The view starts after the three header bytes and holds the remaining bytes two at a
		// time, so a 63-byte payload leaves 60 bytes, exactly 30 samples. More than 30 samples
		// make put throw BufferOverflowException; fewer leave the rest of data zero.
		ShortBuffer shortView = buffer.asShortBuffer();
		ShortBuffer dataBuffer = ShortBuffer.allocate(ReadShapeDataInReport.maxNumberOfData);
		dataBuffer.put(shortView);
		data = dataBuffer.array();
	}

	@Override
	public String getReportIdentity() {
		// Matches ReadShapeDataOutReport.getInReportIdentity for the same slot and packet.
		return Integer.toHexString(getReportID()) + Integer.toHexString(slot) + Integer.toHexString(packet);
	}

	@Override
	public String toString() {
		return super.toString() + " - Slot " + slot + ", Packet " + packet;
	}
}
