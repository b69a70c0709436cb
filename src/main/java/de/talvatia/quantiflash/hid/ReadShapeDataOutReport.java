/*
 * Builds the request with ID 0x24 for one packet of shape data from a slot; ReadShapeDataInReport
 * parses the reply.
 */
package de.talvatia.quantiflash.hid;

import de.talvatia.hid.OutReport;

import java.nio.ByteBuffer;

public class ReadShapeDataOutReport extends OutReport {

	public static final short maxNumberOfData = 30;
	byte slot;
	private short packet;

	public ReadShapeDataOutReport(byte slot, short packet) {
		super(0x24, 1, 3);
		this.slot = slot;
		this.packet = packet;
	}

	/**
	 * Leaves slot and packet at 0 until extractBufferData fills them.
	 */
	public ReadShapeDataOutReport() {
		super(0x24, 1, 3);
	}

	public synchronized short getPacket() {
		return packet;
	}

	@Override
	public void addToBuffer(ByteBuffer buffer) {
		// Writes three bytes: the slot, then the packet number as a short.
		buffer.put(slot);
		buffer.putShort(packet);
	}

	@Override
	public void extractBufferData(ByteBuffer buffer) {
		slot = buffer.get();
		packet = buffer.getShort();
	}

	@Override
	public String getInReportIdentity() {
		// Uses the reply ID 0x25, so this request pairs with the ReadShapeDataInReport that
		// carries the same slot and packet.
		return Integer.toHexString(0x25) + Integer.toHexString(slot) + Integer.toHexString(packet);
	}

	@Override
	public String toString() {
		return super.toString() + " - Slot " + slot + ", Packet " + packet;
	}

}
