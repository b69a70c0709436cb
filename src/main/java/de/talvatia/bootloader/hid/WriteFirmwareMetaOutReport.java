/*
 * Serializes the metadata of a firmware image for one slot and can parse the same layout back.
 * addToBuffer writes the slot, the type ordinal as a short, the protocol, both versions as ints,
 * the start address, size and CRC. It then writes seven single-byte crypto and MAC settings, and
 * finally the name through appendCString with 31 as its limit. extractBufferData reads the fields
 * in that order behind the same type-index check as WriteFirmwareMetaInReport, but it reads no
 * reserved bytes. getInReportIdentity returns the hex of 11 followed by the slot.
 */
package de.talvatia.bootloader.hid;

import de.talvatia.application.Log;
import de.talvatia.hid.OutReport;
import de.talvatia.model.AppType;
import de.talvatia.model.VersionNumber;

import java.nio.ByteBuffer;

public class WriteFirmwareMetaOutReport extends OutReport {

    public byte slot;
    public AppType type;
    public short protocol;
    public VersionNumber version;
    public VersionNumber requiredSoftwareVersion;
    public int startAddress;
    public int size;
    public int crc;
    
    /**
     * These are written as one byte each directly after the CRC, in declaration order.
     * extractBufferData reads them in the same order, so both methods must change together.
     */
    public byte   format;
    public byte   format_conf;
    public byte   key_length;
    public byte   mac_type;
    public byte   mac_conf;
    public byte   mac_length;
    public byte   iv_length;
    
    public String name;

    /**
     * Sets every field. addToBuffer dereferences type, version and requiredSoftwareVersion, so a
     * report that is to be sent needs all three non-null.
     */
    public WriteFirmwareMetaOutReport(byte slot, AppType type, short protocol, VersionNumber version, VersionNumber requiredSoftwareVersion, int startAddress, int size, int crc, 
            byte format, byte format_conf, byte key_length, byte mac_type, byte mac_conf, byte mac_length, byte iv_length, 
            String name) {
        super(10, 1, 63);
        this.slot = slot;
        this.type = type;
        this.protocol = protocol;
        this.version = version;
        this.requiredSoftwareVersion = requiredSoftwareVersion;
        this.startAddress = startAddress;
        this.size = size;
        this.crc = crc;
        
        this.format      = format;
        this.format_conf = format_conf;
        this.key_length  = key_length;
        this.mac_type    = mac_type;
        this.mac_conf    = mac_conf;
        this.mac_length  = mac_length;
        this.iv_length   = iv_length;
        
        this.name = name;
    }

    public WriteFirmwareMetaOutReport() {
        super(10, 1, 63);
    }

    @Override
    public void addToBuffer(ByteBuffer buffer) {
        buffer.put(slot);
        // The wire carries the enum's ordinal, so reordering the AppType constants changes what is
        // sent for the same type.
        buffer.putShort((short) type.ordinal());
        buffer.putShort(protocol);
        buffer.putInt(version.getInt());
        buffer.putInt(requiredSoftwareVersion.getInt());
        buffer.putInt(startAddress);
        buffer.putInt(size);
        buffer.putInt(crc);
        
        buffer.put(format);
        buffer.put(format_conf);
        buffer.put(key_length);
        buffer.put(mac_type);
        buffer.put(mac_conf);
        buffer.put(mac_length);
        buffer.put(iv_length);
        
        appendCString(buffer, name, 31);
    }

    @Override
    public void extractBufferData(ByteBuffer buffer) {
        slot = buffer.get();
        short typeIndex = buffer.getShort();
        if (typeIndex < AppType.values().length) {
            type = AppType.values()[typeIndex];
            protocol = buffer.getShort();
            version = new VersionNumber(buffer.getInt());
            requiredSoftwareVersion = new VersionNumber(buffer.getInt());
            startAddress = buffer.getInt();
            size = buffer.getInt();
            crc = buffer.getInt();
            format = buffer.get();
            format_conf = buffer.get();
            key_length = buffer.get();
            mac_type = buffer.get();
            mac_conf = buffer.get();
            mac_length = buffer.get();
            iv_length = buffer.get();
            name = extractCString(buffer);
        } else {
            Log.error("Wrong WriteFirmwareMetaInReport");
        }
    }

    @Override
    public String getInReportIdentity() {
        // Example: slot 3 gives "b" + "3" = "b3". toHexString sign-extends a negative slot, so
        // slot -1 gives "bffffffff".
        return Integer.toHexString(11) + Integer.toHexString(slot);
    }

    @Override
    public String toString() {
        return super.toString() + " - Slot " + slot + ", Type " + type.name() + ", Protocol " + protocol + ", Version " + version + ", ReqSW-Version " + requiredSoftwareVersion + ", Start " + startAddress + ", Size " + size + ", CRC " + crc + ", Format " + format 
                + ", format_conf " + format_conf + ", key_length " + key_length + ", mac_type " + mac_type + ", mac_conf " + mac_conf + ", mac_length " + mac_length + ", iv_length " + iv_length+ ", Name " + name;
    }

}
