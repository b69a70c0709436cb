/*
 * Builds the 0x22 out-report that sends one shape's metadata for a slot, and can parse that same
 * layout back. addToBuffer and extractBufferData share one field order: slot byte, point count,
 * FWHM start, FWHM end, CRC as ints, then the name as a C string. getInReportIdentity names the
 * matching 0x23 reply by that reply ID and the slot.
 */
package de.talvatia.quantiflash.hid;

import de.talvatia.hid.OutReport;

import java.nio.ByteBuffer;

public class WriteShapeMetaOutReport extends OutReport {

	byte slot;
	int  numberOfPoints;
	int  fwhmStart;
	int  fwhmEnd;
	int  crc;
	String name;

	public WriteShapeMetaOutReport(byte slot,
			int numberOfPoints, int fwhmStart,
			int fwhmEnd, int crc, String name) {
		super(0x22, 1, 63);
		this.slot = slot;
		this.numberOfPoints = numberOfPoints;
		this.fwhmStart = fwhmStart;
		this.fwhmEnd = fwhmEnd;
		this.crc = crc;
		this.name = name;
	}
	
	/* create an empty Report for receiving and processing */
	public WriteShapeMetaOutReport() {
		super(0x22, 1, 63);
	}

	@Override
	public void addToBuffer(ByteBuffer buffer) {
		buffer.put(slot);
		buffer.putInt(numberOfPoints);
		buffer.putInt(fwhmStart);
		buffer.putInt(fwhmEnd);
		buffer.putInt(crc);
		// The fixed fields take 1 + 4 × 4 = 17 bytes, so a 46-byte name field brings the payload
		// to the 63 bytes given to the superclass.
		appendCString(buffer, name, 46);
	}
	@Override
	public void extractBufferData(ByteBuffer buffer) {
		// Reads in the same order addToBuffer writes, so a buffer written by this class parses
		// back into the same fields.
		slot = buffer.get();
		numberOfPoints = buffer.getInt();
		fwhmStart = buffer.getInt();
		fwhmEnd = buffer.getInt();
		crc = buffer.getInt();
		name = extractCString(buffer);
	}
	@Override
	public String getInReportIdentity() {
		// Uses 0x23 with the slot, which matches WriteShapeMetaInReport.getReportIdentity for a
		// reply about the same slot.
		String identity = Integer.toHexString(0x23);
		identity += Integer.toHexString(slot);
		return identity;
	}
	
	@Override
	public String toString() {
		return super.toString()
				+" - Slot "+slot+
				", Points "+numberOfPoints+", FWHM "+fwhmStart+"-"+
				fwhmEnd+", Name "+name;
	}
}
