/*
 * Assembles a pulse shape from HID reports. A meta report sets the slot, point count, name and
 * other header fields and allocates the data buffer. Data reports then fill the buffer in 30-point
 * packets, which must arrive in order for the same slot. isComplete turns true once the last
 * packet has been copied.
 */
package de.talvatia.quantiflash.model;

import de.talvatia.application.UpdateType;
import de.talvatia.hid.InReport;
import de.talvatia.hid.OutReport;
import de.talvatia.model.AbstractData;
import de.talvatia.quantiflash.hid.ReadShapeDataInReport;
import de.talvatia.quantiflash.hid.ReadShapeMetaInReport;

public class PulseShape extends AbstractData {
	
	public static final int NAME_MAX_LENGTH = 14;
	public static final short MAX_DATA_VALUE = 16383;
	
	public byte slot;
	public int numberOfPoints;
	public int fwhmStart;
	public int fwhmStop;
	public int crc;
	public String name;
	public short[] data;
	
	private short lastReceivedPacket = -1;
	private short numberOfPackets = -1;
	private boolean complete = false;
	
	public boolean isComplete() {
		return complete;
	}
	
	public short getNumberOfPackets() {
		// Computed once per meta report and cached; 95 points give ceil(95 / 30) = 4 packets.
		if (numberOfPackets < 0) {
			numberOfPackets = (short)Math.ceil(numberOfPoints / 30.0);
		}
		return numberOfPackets;
	}

	@Override
	public UpdateType updateFromHIDInReport(InReport input) {
		if (input instanceof ReadShapeMetaInReport) {
			ReadShapeMetaInReport inputCasted = (ReadShapeMetaInReport)input;
			// The cap of Short.MAX_VALUE * 30 points keeps the packet count within a short.
			if ((inputCasted.numberOfPoints >= 0) && (inputCasted.numberOfPoints <= Short.MAX_VALUE * 30)) {
				slot = inputCasted.slot;
				numberOfPoints = inputCasted.numberOfPoints;
				fwhmStart = inputCasted.fwhmStart;
				fwhmStop = inputCasted.fwhmEnd;
				crc = inputCasted.crc;
				name = inputCasted.name;
				data = new short[numberOfPoints];
				complete = false;
				lastReceivedPacket = -1;
				numberOfPackets = -1;
			}
		}
		
		if (input instanceof ReadShapeDataInReport) {
			ReadShapeDataInReport inputCasted = (ReadShapeDataInReport)input;
			// Only the next packet in sequence counts, starting at 0; repeated or skipped packets
			// are dropped without moving the counter.
			if ((inputCasted.slot == slot) &&
					(inputCasted.getPacket() == lastReceivedPacket + 1)) {
				boolean last = (inputCasted.getPacket() == getNumberOfPackets() - 1);
				int count = 30;
				if (last) {
					// The last packet holds the remainder, 95 % 30 = 5 points, or a full 30 when
					// the count divides evenly.
					int numberOfLast = numberOfPoints % 30;
					if (numberOfLast == 0) {
						numberOfLast = 30;
					}
					count = numberOfLast;
				}
				int offset = inputCasted.getPacket() * 30;
				// Rejects packets that come before any meta report, that carry too little data, or
				// that would overrun the buffer.
				if ((data != null) && (inputCasted.data != null) && (offset >= 0) &&
						(offset + count <= data.length) && (count <= inputCasted.data.length)) {
					System.arraycopy(inputCasted.data, 0, data, offset, count);
					if (last) {
						complete = true;
					}
					lastReceivedPacket = inputCasted.getPacket();
				}
			}
		}
		return null;
	}

	@Override
	public OutReport[] createHIDOutReports() {
		return null;
	}
}
