/*
 * Parses the reply with ID 0x27 using the same layout as ReadShapeDataInReport: slot, packet
 * number and up to 30 samples, limited by that class's maxNumberOfData.
 */
package de.talvatia.quantiflash.hid;

import de.talvatia.hid.InReport;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public class WriteShapeDataInReport extends InReport {

	byte slot;
	private short packet;
	short[] data;



	public WriteShapeDataInReport() {
		super(0x27, 1, 63);
	}

	public synchronized short getPacket() {
		return packet;
	}

	@Override
	public void extractBufferData(ByteBuffer buffer) {
		slot = buffer.get();
		packet = buffer.getShort();
		// More than 30 samples make put throw BufferOverflowException; fewer leave the rest of
		// data zero.
		ShortBuffer shortView = buffer.asShortBuffer();
		ShortBuffer dataBuffer = ShortBuffer.allocate(ReadShapeDataInReport.maxNumberOfData);
		dataBuffer.put(shortView);
		data = dataBuffer.array();
	}

	@Override
	public String getReportIdentity() {
		// Slot and packet identify the reply.
		return Integer.toHexString(getReportID()) + Integer.toHexString(slot) + Integer.toHexString(packet);
	}

	@Override
	public String toString() {
		return super.toString() + " - Slot " + slot + ", Packet " + packet;
	}

}
