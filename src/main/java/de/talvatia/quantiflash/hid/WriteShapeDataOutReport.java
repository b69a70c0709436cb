/*
 * Builds the outgoing report that carries one packet of shape sample data for a slot, and, when
 * made with the empty constructor, reads back only the slot and packet numbers. addToBuffer writes
 * the slot byte, the packet short and then the samples, while getInReportIdentity forms the
 * identity string of the expected 0x27 in-report from the same slot and packet.
 */
package de.talvatia.quantiflash.hid;

import de.talvatia.hid.OutReport;

import java.nio.ByteBuffer;

public class WriteShapeDataOutReport extends OutReport {

	byte slot;
	private short packet;
	short[] data;

	public WriteShapeDataOutReport(byte slot, short packet, short[] data) {
		// Report ID 0x26; the empty constructor passes the same three values so both kinds of
		// instance describe the same report.
		super(0x26, 1, 63);
		this.slot = slot;
		this.packet = packet;
		this.data = data;
	}
	
	/* create an empty Report for receiving and processing */
	public WriteShapeDataOutReport() {
		super(0x26, 1, 63);
	}

	public synchronized short getPacket() {
		return packet;
	}

	@Override
	public void addToBuffer(ByteBuffer buffer) {
		buffer.put(slot);
		buffer.putShort(packet);
		if (data != null) {
			// The short view starts at the buffer's current position and takes the buffer's byte
			// order, but writing through it does not move the buffer's own position.
			buffer.asShortBuffer().put(data);
		}
	}
	@Override
	public void extractBufferData(ByteBuffer buffer) {
		slot = buffer.get();
		packet = buffer.getShort();
	}
	@Override
	public String getInReportIdentity() {
		String identity = Integer.toHexString(0x27);
		// Hex parts are joined without padding or separator, so slot 1 with packet 18 gives "27" +
		// "1" + "12" = "27112"; a negative slot widens to eight hex digits.
		identity += Integer.toHexString(slot);
		identity += Integer.toHexString(packet);
		return identity;
	}
	
	
	@Override
	public String toString() {
		return super.toString()+" - Slot "+slot+", Packet "+packet;
	}

}
