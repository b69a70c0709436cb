/*
 * Parses a firmware-metadata report for one slot. extractBufferData reads the slot, then a short
 * type index. Only when that index is below AppType's count does it go on to read the protocol,
 * two version ints, the start address, size and CRC, seven reserved bytes and a C-string name;
 * otherwise it logs an error and leaves those fields unset. getReportIdentity joins the hex of the
 * report ID and the slot, the same form WriteFirmwareMetaOutReport.getInReportIdentity builds from
 * 11 and its slot.
 */
package de.talvatia.bootloader.hid;

import de.talvatia.application.Log;
import de.talvatia.hid.InReport;
import de.talvatia.model.AppType;
import de.talvatia.model.VersionNumber;

import java.nio.ByteBuffer;

public class WriteFirmwareMetaInReport extends InReport {

    public byte slot;
    public AppType type;
    public short protocol;
    public VersionNumber version;
    public VersionNumber requiredSoftwareVersion;
    public int startAddress;
    public int size;
    public int crc;
    public byte[] reserved;
    public String name;

    public WriteFirmwareMetaInReport() {
        super(11, 1, 63);
    }

    @Override
    public void extractBufferData(ByteBuffer buffer) {
        slot = buffer.get();
        short typeIndex = buffer.getShort();
        if (typeIndex < AppType.values().length) {
            // The short read from the buffer is used directly as the AppType ordinal.
            type = AppType.values()[typeIndex];
            protocol = buffer.getShort();
            version = new VersionNumber(buffer.getInt());
            requiredSoftwareVersion = new VersionNumber(buffer.getInt());
            startAddress = buffer.getInt();
            size = buffer.getInt();
            crc = buffer.getInt();
            reserved = extractBytes(buffer, 7);
            name = extractCString(buffer);
        } else {
            Log.error("Wrong WriteFirmwareMetaInReport");
        }
    }

    @Override
    public String getReportIdentity() {
        return Integer.toHexString(getReportID()) + Integer.toHexString(slot);
    }

    @Override
    public String toString() {
        return super.toString() + " - Slot " + slot + ", Type " + type.name() + ", Protocol " + protocol + ", Version " + version + ", ReqSW-Version " + requiredSoftwareVersion + ", Start " + startAddress + ", Size " + size + ", CRC " + crc + ", Name " + name;
    }

}
