/*
 * Parses the reply with ID 0x21 that describes the shape in one slot: a point count, the FWHM
 * start and end, a CRC and a name.
 */
package de.talvatia.quantiflash.hid;

import de.talvatia.hid.InReport;

import java.nio.ByteBuffer;

public class ReadShapeMetaInReport extends InReport {

	public byte slot;
	public int numberOfPoints;
	public int fwhmStart;
	public int fwhmEnd;
	public int crc;
	public String name;

	public ReadShapeMetaInReport() {
		super(0x21, 1, 63);
	}

	@Override
	public void extractBufferData(ByteBuffer buffer) {
		slot = buffer.get();
		// The four ints take 16 bytes after the slot byte, so the name starts at byte 17 of the
		// payload.
		numberOfPoints = buffer.getInt();
		fwhmStart = buffer.getInt();
		fwhmEnd = buffer.getInt();
		crc = buffer.getInt();
		name = extractCString(buffer);
	}

	@Override
	public String getReportIdentity() {
		// Only the slot identifies the reply, matching ReadShapeMetaOutReport.getInReportIdentity.
		return Integer.toHexString(getReportID()) + Integer.toHexString(slot);
	}

	@Override
	public String toString() {
		return super.toString() + " - Slot " + slot + ", Points " + numberOfPoints + ", FWHM " + fwhmStart + "-"
				+ fwhmEnd + ", Name " + name;
	}

}
