/*
 * Represents one firmware image, either assembled from a file image for sending or filled from the
 * metadata the device reports for a slot. Each image constructor copies every element into a
 * zeroed little-endian buffer, at the element's address minus the image start. The DfuSe variant
 * computes a CRC32 of that buffer, while the DfuAe variants take the CRC from the file; the last
 * one also takes crypto settings and the MAC, IV and key buffers for one target.
 * updateFromHIDInReport replaces the metadata with a report's values and allocates an empty
 * buffer. getNumberOfPackets splits the size into packets of WriteFirmwareDataOutReport size.
 */
package de.talvatia.bootloader.model;

import de.talvatia.application.UpdateType;
import de.talvatia.bootloader.hid.ReadFirmwareMetaInReport;
import de.talvatia.bootloader.hid.WriteFirmwareDataOutReport;
import de.talvatia.bootloader.model.dfuae.DfuAeImageSupplementIv;
import de.talvatia.bootloader.model.dfuae.DfuAeImageSupplementKey;
import de.talvatia.bootloader.model.dfuae.DfuAeImageSupplementMac;
import de.talvatia.bootloader.model.dfuae.DfuAeImageSupplementMeta;
import de.talvatia.bootloader.model.dfuae1.DfuAeImage;
import de.talvatia.bootloader.model.dfuae1.DfuAeImageElement;
import de.talvatia.bootloader.model.dfuse.DfuSeImage;
import de.talvatia.bootloader.model.dfuse.DfuSeImageElement;
import de.talvatia.hid.InReport;
import de.talvatia.hid.OutReport;
import de.talvatia.model.AbstractData;
import de.talvatia.model.AppType;
import de.talvatia.model.VersionNumber;
import de.talvatia.security.AuthAlgorithm;
import de.talvatia.security.CryptBlockType;
import de.talvatia.security.CryptEncType;
import de.talvatia.security.CryptFormat;
import de.talvatia.security.KeyConfiguration;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

public class Firmware extends AbstractData {
    /**
     * Holds the slot, addresses, CRC and crypto settings; the getters below read straight from it.
     */
    private Meta meta;
    
    /**
     * Set only by the supplement constructor, each one only when its supplement exists; otherwise
     * null.
     */
    private ByteBuffer mac;
    private ByteBuffer iv;
    private ByteBuffer key;
    /**
     * Null until an image with elements or a metadata report allocates it.
     */
    private ByteBuffer data;
    
    /**
     * -1 means no packet yet, and it is reset to -1 whenever new metadata arrives.
     */
    private int lastReceivedPacket;
    /**
     * -1 means the count has not been computed yet; see getNumberOfPackets.
     */
    private int numberOfPackets;
    private boolean complete;

    public Firmware() {
        meta = new Meta();
        lastReceivedPacket = -1;
        numberOfPackets = -1;
        complete = false;
    }

    /**
     * Metadata comes from the arguments and the layout from the image. With no elements, data
     * stays null and start, size and CRC stay 0.
     */
    public Firmware(byte slot, AppType type, short protocol, VersionNumber version, VersionNumber requiredSoftwareVersion, String name, DfuSeImage dfuImage) {
        this();
        meta.slot = slot;
        meta.type = type;
        meta.protocol = protocol;
        meta.version = version;
        meta.requiredSoftwareVersion = requiredSoftwareVersion;
        meta.name = name;

        List<DfuSeImageElement> elements = dfuImage.getElements();
        if (elements.size() > 0) {
            DfuSeImageElement element;
            try {
                meta.startAddress = dfuImage.getStartAddress();
                meta.size = dfuImage.getSize();
                // A zeroed buffer of the image size, so gaps between elements stay zero and are
                // included in the CRC.
                data = ByteBuffer.allocate(meta.size).order(ByteOrder.LITTLE_ENDIAN);
                Iterator<DfuSeImageElement> listIterator = elements.iterator();
                while (listIterator.hasNext()) {
                    element = listIterator.next();
                    // Example: with start 0x08000000, an element at 0x08000400 is placed from
                    // offset 0x400. An element running past start plus size makes put throw
                    // BufferOverflowException.
                    data.position(element.getDwElementAddress() - meta.startAddress);
                    // Resets the element's position to 0 and its limit to capacity, so put copies
                    // it whole even if it was read before.
                    element.getData().clear();
                    data.put(element.getData());
                }
                //Calculate CRC
                calcCRC();
            } catch (FileFormatException e) {
                // On failure the stack trace is printed and construction finishes with whatever
                // fields were already set, for example crc left at 0.
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Same assembly as the DfuSe constructor; only the source of the CRC differs.
     */
    public Firmware(byte slot, AppType type, short protocol, VersionNumber version, VersionNumber requiredSoftwareVersion, String name, DfuAeImage dfuImage) {
        this();
        meta.slot = slot;
        meta.type = type;
        meta.protocol = protocol;
        meta.version = version;
        meta.requiredSoftwareVersion = requiredSoftwareVersion;
        meta.name = name;

        List<DfuAeImageElement> elements = dfuImage.getElements();
        if (elements.size() > 0) {
            DfuAeImageElement element;
            try {
                meta.startAddress = dfuImage.getStartAddress();
                meta.size = dfuImage.getSize();
                data = ByteBuffer.allocate(meta.size).order(ByteOrder.LITTLE_ENDIAN);
                Iterator<DfuAeImageElement> listIterator = elements.iterator();
                while (listIterator.hasNext()) {
                    element = listIterator.next();
                    data.position(element.getDwElementAddress() - meta.startAddress);
                    element.getData().clear();
                    data.put(element.getData());
                }
                
                // use the CRC from the file instead of calculating it
                meta.crc = dfuImage.getDwTargetCRC();
            } catch (FileFormatException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * With no meta supplement for targetIndex, every field keeps its default and data stays null.
     */
    public Firmware(String name, de.talvatia.bootloader.model.dfuae.DfuAeImage dfuImage, int targetIndex) {
        this();
        DfuAeImageSupplementMeta    metaSupplement  = dfuImage.getMetaSupplement(targetIndex);
        // The IV supplement is fetched without targetIndex, so every target gets the same IV.
        DfuAeImageSupplementIv      ivSupplement    = dfuImage.getIvSupplement();
        DfuAeImageSupplementKey     keySupplement   = dfuImage.getKeySupplement(targetIndex);
        DfuAeImageSupplementMac     macSupplement   = dfuImage.getMacSupplement(targetIndex);
        
        if (metaSupplement != null) {
            meta.slot       = metaSupplement.bSlot;
            meta.type       = metaSupplement.wType;
            meta.protocol   = metaSupplement.wProtocol;
            meta.version    = metaSupplement.dwVersion;
            meta.requiredSoftwareVersion = metaSupplement.dwReqSWVersion;
            meta.name        = metaSupplement.szName;
            
            meta.format      = metaSupplement.bFormat;
            meta.format_conf = metaSupplement.bFormatConf;
            meta.key_length  = metaSupplement.bKeyLength;
            meta.mac_type    = metaSupplement.bMacType;
            meta.mac_conf    = metaSupplement.bMacConf;
            meta.mac_length  = metaSupplement.bMacLength;
            meta.iv_length   = metaSupplement.bIvLength;
            
            if ( macSupplement != null )
                this.mac = macSupplement.getData();
            if ( ivSupplement != null )
                this.iv = ivSupplement.getData();
            if ( keySupplement != null )
                this.key = keySupplement.getData();
            
            // The elements, start address and size come from the image as a whole, not from
            // targetIndex.
            List<de.talvatia.bootloader.model.dfuae.DfuAeImageElement> elements = dfuImage.getElements();
            if (elements.size() > 0) {
                de.talvatia.bootloader.model.dfuae.DfuAeImageElement element;
                try {
                    meta.startAddress = dfuImage.getStartAddress();
                    meta.size = dfuImage.getSize();
                    data = ByteBuffer.allocate(meta.size).order(ByteOrder.LITTLE_ENDIAN);
                    Iterator<de.talvatia.bootloader.model.dfuae.DfuAeImageElement> listIterator = elements.iterator();
                    while (listIterator.hasNext()) {
                        element = listIterator.next();
                        data.position(element.getDwElementAddress() - meta.startAddress);
                        element.getData().clear();
                        data.put(element.getData());
                    }
                    
                    // use the CRC from the file instead of calculating it
                    meta.crc = dfuImage.getDwTargetCRC();
                } catch (FileFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the live Meta, so changes to it alter this Firmware.
     */
    public Meta getMeta() {
        return meta;
    }

    /**
     * Does not reset numberOfPackets, so a count that is already cached keeps the old size.
     */
    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    public byte getSlot() {
        return meta.slot;
    }

    public AppType getType() {
        return meta.type;
    }

    public short getProtocol() {
        return meta.protocol;
    }

    public VersionNumber getVersion() {
        return meta.version;
    }

    public VersionNumber getReqSWVersion() {
        return meta.requiredSoftwareVersion;
    }

    public int getStartAddress() {
        return meta.startAddress;
    }

    public int getSize() {
        return meta.size;
    }

    public int getCrc() {
        return meta.crc;
    }

    public String getName() {
        return meta.name;
    }

    public ByteBuffer getMac() {
        return mac;
    }

    public ByteBuffer getIv() {
        return iv;
    }

    public ByteBuffer getKey() {
        return key;
    }

    public ByteBuffer getData() {
        return data;
    }

    public boolean isComplete() {
        return complete;
    }

    /**
     * Example: size 1000 gives 1000 / 56 = 17.86, which is rounded up to 18 packets. Size 0 gives
     * 0, and that is cached as well.
     */
    public int getNumberOfPackets() {
        // Computed once and cached. New metadata from updateFromHIDInReport resets it.
        if (numberOfPackets < 0)
            numberOfPackets = (short) Math.ceil(meta.size / (double) WriteFirmwareDataOutReport.maxNumberOfData);
        return numberOfPackets;
    }

    @Override
    public UpdateType updateFromHIDInReport(InReport report) {
        // Other report types change nothing; the method returns null in every case.
        if (report instanceof ReadFirmwareMetaInReport) {
            ReadFirmwareMetaInReport reportTmp = (ReadFirmwareMetaInReport) report;
            meta.slot = reportTmp.slot;
            meta.type = reportTmp.type;
            meta.protocol = reportTmp.protocol;
            meta.version = reportTmp.version;
            meta.requiredSoftwareVersion = reportTmp.requiredSoftwareVersion;
            meta.startAddress = reportTmp.startAddress;
            meta.size = reportTmp.size;
            meta.crc = reportTmp.crc;
            meta.name = reportTmp.name;

            // The previous bytes are discarded, and the packet bookkeeping restarts so that the
            // new size is used.
            data = ByteBuffer.allocate(meta.size).order(ByteOrder.LITTLE_ENDIAN);
            complete = false;
            lastReceivedPacket = -1;
            numberOfPackets = -1;
        }
        return null;
    }

    @Override
    public OutReport[] createHIDOutReports() {
        return null;
    }

    /**
     * This function calculates the crc value of the data array of this class
     */
    private void calcCRC() {
        CRC32 crc32 = new CRC32();
        crc32.reset();
        data.clear();
        // Covers the whole backing array regardless of position, so the result depends only on the
        // bytes and the size.
        crc32.update(data.array());
        // CRC32 yields an unsigned 32-bit value, and the cast keeps its bits, so 0x80000001
        // becomes -2147483647.
        meta.crc = (int) crc32.getValue();
    }

    /**
     * A plain holder for the metadata. The crypto fields default to AES-CBC, key length 32, no MAC
     * and zero IV length, and only the supplement constructor overwrites them.
     */
    public static class Meta {
        public byte slot;
        public AppType type;
        public short protocol;
        public VersionNumber version;
        public VersionNumber requiredSoftwareVersion;
        public int startAddress;
        public int size;
        public int crc;
        public String name;
        
        public CryptFormat              format          = new CryptFormat(CryptEncType.AES, CryptBlockType.CBC);
        public KeyConfiguration         format_conf     = new KeyConfiguration((byte)0);
        public byte                     key_length      = (byte)32;
        
        public AuthAlgorithm            mac_type        = AuthAlgorithm.NONE;
        public KeyConfiguration         mac_conf        = new KeyConfiguration((byte)0);
        public byte                     mac_length      = 0;

        public byte                     iv_length       = 0;
    }

}
