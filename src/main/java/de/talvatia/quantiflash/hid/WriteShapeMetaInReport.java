/*
 * Parses the 0x23 in-report that describes one stored shape: a slot byte, then point count, FWHM
 * start, FWHM end and CRC as four ints, then a C string name. Its report identity joins the report
 * ID and the slot in hex, the same form WriteShapeMetaOutReport builds when it waits for this
 * reply.
 */
package de.talvatia.quantiflash.hid;

import de.talvatia.hid.InReport;

import java.nio.ByteBuffer;

public class WriteShapeMetaInReport extends InReport {

	byte slot;
	int  numberOfPoints;
	int  fwhmStart;
	int  fwhmEnd;
	int  crc;
	String name;

	public WriteShapeMetaInReport() {
		super(0x23, 1, 63);
	}
	
	@Override
	public void extractBufferData(ByteBuffer buffer) {
		// Fields must be read in exactly this order, since each get advances the buffer position
		// past the previous field.
		slot = buffer.get();
		numberOfPoints = buffer.getInt();
		fwhmStart = buffer.getInt();
		fwhmEnd = buffer.getInt();
		crc = buffer.getInt();
		name = extractCString(buffer);
	}

	@Override
	public String getReportIdentity() {
		String identity = Integer.toHexString(getReportID());
		// For slot 5 this appends "5" after the hex report ID; slots are not padded, so slot 0x15
		// appends "15".
		identity += Integer.toHexString(slot);
		return identity;
	}
	@Override
	public String toString() {
		return super.toString()
				+" - Slot "+slot+", Points "+
				numberOfPoints+", FWHM "+fwhmStart+"-"+fwhmEnd+", Name "+name;
	}
}
