/*
 * Describes one firmware image in a fixed 67-byte meta record: serial, slot, type, protocol, two
 * versions, start, size, CRC, crypt and MAC settings, and a 31-byte name. The record is built from
 * values or parsed from a buffer, and convertDataToByteBuffer writes the fields in the same order
 * they are read. createMac serializes the record and passes it to Auth to get a MAC. The 67 bytes
 * are 4 + 1 + 2 + 2 + 4 × 5 = 29, then seven single bytes for 36, then 31 for the name.
 */
package de.talvatia.bootloader.model.dfuae;

import de.talvatia.model.AppType;
import de.talvatia.model.VersionNumber;
import de.talvatia.security.Auth;
import de.talvatia.security.AuthAlgorithm;
import de.talvatia.security.Crypt;
import de.talvatia.security.CryptBlockType;
import de.talvatia.security.CryptEncType;
import de.talvatia.security.CryptFormat;
import de.talvatia.security.KeyConfiguration;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class DfuAeImageSupplementMeta extends DfuAeAbstractImageSupplement {

    public int dwSerial;
    public byte bSlot = 0;
    public AppType wType = AppType.UNKNOWN;
    public short wProtocol = -1;
    public VersionNumber dwVersion = new VersionNumber();
    public VersionNumber dwReqSWVersion = new VersionNumber();
    public int dwStart = 0;
    public int dwSize = 0;
    public int dwCRC = 0;
    public CryptFormat bFormat = new CryptFormat(CryptEncType.AES, CryptBlockType.CBC);
    public KeyConfiguration bFormatConf = new KeyConfiguration(0);
    public byte bKeyLength = 32;
    public AuthAlgorithm bMacType = AuthAlgorithm.NONE;
    public KeyConfiguration bMacConf = new KeyConfiguration(0);
    public byte bMacLength = 0;
    public byte bIvLength = 0;
    public String szName;

    /**
     * Every field keeps its declared default, and szName stays null until it is assigned.
     */
    public DfuAeImageSupplementMeta() {
        super(SupplementType.META, 67);
    }

    /**
     * The name is truncated to 30 characters.
     */
    public DfuAeImageSupplementMeta(int dwSerial, byte bSlot, AppType wType, short wProtocol, VersionNumber dwVersion, VersionNumber dwReqSWVersion, int dwStart, int dwSize, int dwCRC, CryptFormat bFormat, KeyConfiguration bFormatConf, byte bKeyLength, AuthAlgorithm bMacType, KeyConfiguration bMacConf, byte bMacLength, byte bIvLength, String szName) {
        super(SupplementType.META, 67);
        this.dwSerial = dwSerial;
        this.bSlot = bSlot;
        this.wType = wType;
        this.wProtocol = wProtocol;
        this.dwVersion = dwVersion;
        this.dwReqSWVersion = dwReqSWVersion;
        this.dwStart = dwStart;
        this.dwSize = dwSize;
        this.dwCRC = dwCRC;
        this.bFormat = bFormat;
        this.bFormatConf = bFormatConf;
        this.bKeyLength = bKeyLength;
        this.bMacType = bMacType;
        this.bMacConf = bMacConf;
        this.bMacLength = bMacLength;
        this.bIvLength = bIvLength;
        // Cutting the name to 30 characters leaves at least the last of the 31 name bytes zero
        // when it is serialized.
        if (szName.length() > 30) {
            this.szName = szName.substring(0, 30);
        } else {
            this.szName = szName;
        }
    }

    /**
     * Reads exactly 67 bytes in the serialized field order, whatever localSize says. Multi-byte
     * values follow the byte order the caller set on the buffer.
     */
    public DfuAeImageSupplementMeta(int localSize, ByteBuffer buffer) {
        super(SupplementType.META, localSize);
        dwSerial = buffer.getInt();
        bSlot = buffer.get();
        short typeIndex = buffer.getShort();
        AppType[] appTypes = AppType.values();
        // The type is stored as an AppType ordinal, so a negative index or one past the last
        // constant becomes UNKNOWN.
        wType = (typeIndex >= 0 && typeIndex < appTypes.length) ? appTypes[typeIndex] : AppType.UNKNOWN;
        wProtocol = buffer.getShort();
        dwVersion = new VersionNumber(buffer.getInt());
        dwReqSWVersion = new VersionNumber(buffer.getInt());
        dwStart = buffer.getInt();
        dwSize = buffer.getInt();
        dwCRC = buffer.getInt();
        bFormat = new CryptFormat(buffer.get());
        bFormatConf = new KeyConfiguration(buffer.get());
        bKeyLength = buffer.get();
        bMacType = AuthAlgorithm.getEnum(buffer.get());
        bMacConf = new KeyConfiguration(buffer.get());
        bMacLength = buffer.get();
        bIvLength = buffer.get();
        byte[] szNameArray = new byte[31];
        buffer.get(szNameArray, 0, 31);
        // All 31 bytes are decoded, so trailing zero bytes remain part of szName.
        szName = new String(szNameArray, StandardCharsets.ISO_8859_1);
    }

    @Override
    protected ByteBuffer convertDataToByteBuffer() {
        try {
            ByteBuffer buffer = ByteBuffer.allocate(67).order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt(dwSerial);
            buffer.put(bSlot);
            // Writing the ordinal mirrors the index lookup used when parsing, so reordering
            // AppType changes the encoded values.
            buffer.putShort((short) wType.ordinal());
            buffer.putShort(wProtocol);
            buffer.putInt(dwVersion.getInt());
            buffer.putInt(dwReqSWVersion.getInt());
            buffer.putInt(dwStart);
            buffer.putInt(dwSize);
            buffer.putInt(dwCRC);
            buffer.put(bFormat.getByteValue());
            buffer.put((byte) bFormatConf.getIntValue());
            buffer.put(bKeyLength);
            buffer.put((byte) bMacType.getNumVal());
            buffer.put((byte) bMacConf.getIntValue());
            buffer.put(bMacLength);
            buffer.put(bIvLength);
            byte[] target = new byte[31];
            Arrays.fill(target, (byte) 0);
            // ISO-8859-1 gives one byte per character, so szName.length() bytes are copied and the
            // rest of the 31 bytes stay zero.
            System.arraycopy(szName.getBytes("ISO-8859-1"), 0, target, 0, szName.length());
            buffer.put(target);
            // The buffer is returned with its position at 67, not flipped.
            return buffer;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    // The MAC covers the serialized meta data without the leading serial number.
    public byte[] createMac(byte[] key, Crypt.DeviceInfo deviceInfo) {
        ByteBuffer bufferUnsecured = convertDataToByteBuffer();
        // clear undoes the full position left by convertDataToByteBuffer, and position 4 then
        // skips the serial. The remaining 63 bytes are copied as the MAC input.
        bufferUnsecured.clear();
        bufferUnsecured.position(4);
        ByteBuffer macBufferSource = ByteBuffer.allocate(bufferUnsecured.capacity()-4);
        macBufferSource.put(bufferUnsecured);
        // No extra integers and an empty trailing array are passed, so only the 63 meta bytes feed
        // the MAC.
        return Auth.createMAC(bMacType, bMacConf, key, new int[0], deviceInfo, macBufferSource.array(), new byte[0]);
    }

}
