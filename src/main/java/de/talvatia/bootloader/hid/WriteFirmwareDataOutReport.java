/*
 * Builds the out report that carries one packet of firmware bytes for a slot, and reads its header
 * fields back. addToBuffer writes the slot, the format and the packet number, then the raw data.
 * extractBufferData reads back only those three header fields. getInReportIdentity turns 13, the
 * slot, the format and the packet into one hex string key.
 */
package de.talvatia.bootloader.hid;

import de.talvatia.hid.OutReport;

import java.nio.ByteBuffer;

public class WriteFirmwareDataOutReport extends OutReport {

    /**
     * This is the largest number of data bytes in one packet. Firmware.getNumberOfPackets divides
     * the image size by this value.
     */
    public static final short maxNumberOfData = 56;

    byte slot;
    short format;

    private int packet;
    byte[] data;

    public WriteFirmwareDataOutReport(byte slot, short format, int packet, byte[] data) {
        super(12, 1, 63);
        this.slot = slot;
        this.format = format;
        this.packet = packet;
        this.data = data;
    }

    public WriteFirmwareDataOutReport() {
        super(12, 1, 63);
    }

    public synchronized int getPacket() {
        return packet;
    }

    @Override
    public void addToBuffer(ByteBuffer buffer) {
        buffer.put(slot);
        buffer.putShort(format);
        buffer.putInt(packet);
        // Data stays null after the no-argument constructor, and then only the header is written.
        if (data != null)
            buffer.put(data);
    }

    @Override
    public void extractBufferData(ByteBuffer buffer) {
        slot = buffer.get();
        format = buffer.getShort();
        packet = buffer.getInt();
    }

    @Override
    public String getInReportIdentity() {
        // The hex parts are joined with no separator. For example, slot 2, format 1 and packet 10
        // give "d" + "2" + "1" + "a" = "d21a".
        return Integer.toHexString(13) + Integer.toHexString(slot) + Integer.toHexString(format) + Integer.toHexString(packet);
    }

    @Override
    public String toString() {
        return super.toString() + " - Slot " + slot + ", Format " + format + ", Packet " + packet;
    }

}
