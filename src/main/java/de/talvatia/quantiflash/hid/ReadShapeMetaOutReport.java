/*
 * Builds the one-byte request with ID 0x20 for a slot's shape metadata; ReadShapeMetaInReport
 * parses the answer.
 */
package de.talvatia.quantiflash.hid;

import de.talvatia.hid.OutReport;

import java.nio.ByteBuffer;

public class ReadShapeMetaOutReport extends OutReport {

	byte slot;

	public ReadShapeMetaOutReport(byte slot) {
		super(0x20, 1, 1);
		this.slot = slot;
	}

	/**
	 * Leaves slot at 0 until extractBufferData fills it.
	 */
	public ReadShapeMetaOutReport() {
		super(0x20, 1, 1);
	}

	@Override
	public void addToBuffer(ByteBuffer buffer) {
		buffer.put(slot);
	}

	@Override
	public void extractBufferData(ByteBuffer buffer) {
		slot = buffer.get();
	}

	@Override
	public String getInReportIdentity() {
		// Expects reply ID 0x21 for the same slot.
		return Integer.toHexString(0x21) + Integer.toHexString(slot);
	}

	@Override
	public String toString() {
		return super.toString() + " - Slot " + slot;
	}

}
