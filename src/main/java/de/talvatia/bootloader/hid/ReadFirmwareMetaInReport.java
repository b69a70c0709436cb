/*
 * Decodes the metadata a device reports for one firmware slot, report ID 9, into public fields.
 * After the slot byte, a short selects the AppType by ordinal, and only a valid ordinal leads to
 * the remaining fields being read. toString relies on type to tell a valid report from an invalid
 * one.
 */
package de.talvatia.bootloader.hid;

import de.talvatia.application.Log;
import de.talvatia.hid.InReport;
import de.talvatia.model.AppType;
import de.talvatia.model.VersionNumber;

import java.nio.ByteBuffer;

public class ReadFirmwareMetaInReport extends InReport {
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

    public ReadFirmwareMetaInReport() {
        super(9, 1, 63);
    }

    @Override
    public void extractBufferData(ByteBuffer reportdata) {
        slot = reportdata.get();
        short index = reportdata.getShort();
        // The short is signed, so both bounds are checked. A negative or too-large ordinal logs an
        // error and leaves type and every later field unchanged.
        if(index >= 0 && index < AppType.values().length) {
            type = AppType.values()[index];
            protocol = reportdata.getShort();
            version = new VersionNumber(reportdata.getInt());
            requiredSoftwareVersion = new VersionNumber(reportdata.getInt());
            startAddress = reportdata.getInt();
            size = reportdata.getInt();
            crc = reportdata.getInt();
            // 1 + 2 + 2 + 5 × 4 = 25 bytes are read so far; 7 reserved bytes make 32, and the name
            // starts after them.
            reserved = extractBytes(reportdata, 7);
            name = extractCString(reportdata);
        }
        else {
            Log.error("Wrong ReadFirmwareMetaInReport");
        }
    }

    @Override
    public String getReportIdentity() {
        // Hex report ID 9 plus hex slot, the same string ReadFirmwareMetaOutReport builds for that
        // slot.
        return Integer.toHexString(getReportID()) + Integer.toHexString(slot);
    }

    @Override
    public String toString() {
        // type stays null until a report with a valid ordinal has been extracted.
        if(type != null) {
            return super.toString() + " - Slot " + slot + ", Type " + type.name() + ", Protocol " + protocol +
                    ", Version " + version + ", ReqSW-Version " + requiredSoftwareVersion + ", Start " + startAddress +
                    ", Size " + size + ", CRC " + crc + ", Name " + name;
        }
        else{
            return super.toString() + " - Slot " + slot + ", - Invalid Report...";
        }
    }

}
