/*
 * Decodes a firmware data report with ID 13: a slot byte, a format short, a packet number int and
 * a block of data.
 */
package de.talvatia.bootloader.hid;

import de.talvatia.hid.InReport;

import java.nio.ByteBuffer;

public class WriteFirmwareDataInReport extends InReport {
    byte slot;
    short format;
    int packet;
    byte[] data;

    public WriteFirmwareDataInReport() {
        super(13, 1, 63);
    }

    public synchronized int getPacket() {
        return packet;
    }

    @Override
    public void extractBufferData(ByteBuffer reportdata) {
        slot = reportdata.get();
        format = reportdata.getShort();
        packet = reportdata.getInt();
        // 1 + 2 + 4 header bytes plus 56 data bytes make 63 bytes read.
        data = extractBytes(reportdata, 56);
    }

    @Override
    public String getReportIdentity() {
        // Hex 13 is d, so slot 1, format 0 and packet 31 give d101f.
        return Integer.toHexString(getReportID()) + Integer.toHexString(slot) + Integer.toHexString(format) + Integer.toHexString(packet);
    }

    @Override
    public String toString() {
        return super.toString() + " - Slot " + slot + ", Format " + format + ", Packet " + packet;
    }
}
