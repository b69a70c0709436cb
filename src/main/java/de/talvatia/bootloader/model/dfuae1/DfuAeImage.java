/*
 * Models one DFU target: a fixed 278-byte prefix (signature, alternate setting, named flag,
 * 255-byte name, size, CRC, element count) followed by its DfuAeImageElement entries. It is either
 * parsed from a buffer or built from plain data, which is CRC'd and then AES-CBC encrypted into a
 * single element. addElement keeps dwNbElements and dwTargetSize in step with the list so that
 * DfuAeFile can size the container before writeToBuffer runs.
 */
package de.talvatia.bootloader.model.dfuae1;

import de.talvatia.application.Log;
import de.talvatia.bootloader.model.FileFormatException;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class DfuAeImage {

    private boolean bLoaded = false;
    private final String szSignature = "Target";
    private byte bAlternateSetting;
    private int bTargetNamed;
    private String szTargetName;
    private int dwTargetSize;
    private int dwTargetCRC;
    private int dwNbElements;
    private final List<DfuAeImageElement> elements = new ArrayList<>();

    public DfuAeImage(ByteBuffer buffer) throws FileFormatException {
        if (!readFromBuffer(buffer)) {
            throw new FileFormatException();
        }
    }

    /**
     * The CRC is taken over the plain data; the data is added as an AES-CBC encrypted element
     * only when both key and iv are given.
     */
    public DfuAeImage(String szTargetName, int startAddress, ByteBuffer buffer, byte[] key, byte[] iv) {
        this.bAlternateSetting = 0;
        this.bTargetNamed = 1;
        this.szTargetName = szTargetName;
        this.dwTargetSize = 0;
        // calcCRC works on the whole backing array and clears the buffer as a side effect. It
        // stores the plain CRC32, not the complement used by DfuAeFile.
        this.dwTargetCRC = calcCRC(buffer);
        if (null != key && null != iv) {
            // The buffer must be array-backed, with a capacity that is a multiple of 16, the AES
            // block size, because each processBlock call encrypts one 16-byte block in place by
            // offset.
            CBCBlockCipher cipher = new CBCBlockCipher(new AESEngine());
            cipher.init(true, new ParametersWithIV(new KeyParameter(key), iv));
            // Blocks are written through the backing array, so the position stays 0 and the
            // element size becomes the full capacity.
            ByteBuffer bufferEncrypted = ByteBuffer.allocate(buffer.capacity()).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < buffer.capacity(); i = i + 16) {
                cipher.processBlock(buffer.array(), i, bufferEncrypted.array(), i);
            }
            addElement(new DfuAeImageElement(startAddress, bufferEncrypted));
        }
    }

    /**
     * @return the bLoaded
     */
    public boolean isbLoaded() {
        return bLoaded;
    }

    /**
     * @return the bAlternateSetting
     */
    public byte getbAlternateSetting() {
        return bAlternateSetting;
    }

    /**
     * @return the bTargetNamed
     */
    public int getbTargetNamed() {
        return bTargetNamed;
    }

    /**
     * @return the szTargetName
     */
    public String getSzTargetName() {
        return szTargetName;
    }

    /**
     * @return the dwTargetSize
     */
    public int getDwTargetSize() {
        return dwTargetSize;
    }

    /**
     * @return the dwTargetCRC
     */
    public synchronized int getDwTargetCRC() {
        return dwTargetCRC;
    }

    /**
     * @return the dwNbElements
     */
    public int getDwNbElements() {
        return dwNbElements;
    }

    /**
     * @return the elements
     */
    public List<DfuAeImageElement> getElements() {
        return elements;
    }

    public int getPrefixSize() {
        // 6 signature + 1 alternate setting + 4 named flag + 255 name + 4 size + 4 CRC + 4 count =
        // 278 bytes.
        return szSignature.length() + 17 + 255;
    }

    private boolean readFromBuffer(ByteBuffer buffer) throws FileFormatException {
        bLoaded = false;
        try {
            // Remembering the start lets the name field be skipped relative to this target,
            // wherever it sits in the file.
            int startPosition = buffer.position();
            byte[] szSignaturePuffer = new byte[szSignature.length()];
            buffer.get(szSignaturePuffer, 0, szSignature.length());
            if (!Arrays.equals(szSignature.getBytes("ISO-8859-1"), szSignaturePuffer)) {
                Log.error("Wrong Target Signature!");
                return false;
            }
            bAlternateSetting = buffer.get();
            bTargetNamed = buffer.getInt();
            if (0 != bTargetNamed) {
                byte[] szTargetNamePuffer = new byte[255];
                buffer.get(szTargetNamePuffer, 0, 255);
                // Trailing zero bytes are stripped, so "APP" followed by 252 zeros becomes "APP".
                szTargetName = new String(szTargetNamePuffer, "ISO-8859-1").replaceFirst("\\x00+\\z", "");
            }
            // Skip past the fixed-size name field even if the target is unnamed
            buffer.position(startPosition + 11 + 255);
            dwTargetSize = buffer.getInt();
            dwTargetCRC = buffer.getInt();
            dwNbElements = buffer.getInt();
            // A negative count parses no elements. An element whose size exceeds the remaining
            // bytes throws FileFormatException.
            for (int i = 0; i < dwNbElements; i++) {
                elements.add(new DfuAeImageElement(buffer));
            }
            bLoaded = true;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return bLoaded;
    }

    /**
     * Returns the lowest element address, and throws FileFormatException when there are no
     * elements.
     */
    public int getStartAddress() throws FileFormatException {
        int startAddress;
        int endAddress;
        if (elements.size() > 0) {
            endAddress = Integer.MIN_VALUE;
            startAddress = Integer.MAX_VALUE;
            for (DfuAeImageElement element : elements) {
                startAddress = Math.min(startAddress, element.getDwElementAddress());
                endAddress = Math.max(endAddress, element.getDwElementAddress() + element.getDwElementSize());
            }
            return startAddress;
        } else {
            throw new FileFormatException();
        }
    }

    /**
     * Spans from the lowest start to the highest end, gaps included. Elements at 0x1000 (size
     * 0x100) and 0x2000 (size 0x80) give 0x2080 − 0x1000 = 0x1080.
     */
    public int getSize() throws FileFormatException {
        int startAddress;
        int endAddress;
        if (elements.size() > 0) {
            endAddress = Integer.MIN_VALUE;
            startAddress = Integer.MAX_VALUE;
            for (DfuAeImageElement element : elements) {
                startAddress = Math.min(startAddress, element.getDwElementAddress());
                endAddress = Math.max(endAddress, element.getDwElementAddress() + element.getDwElementSize());
            }
            return endAddress - startAddress;
        } else {
            throw new FileFormatException();
        }
    }

    /**
     * Position and limit are ignored, because the whole backing array is hashed.
     */
    private int calcCRC(ByteBuffer buffer) {
        CRC32 crc = new CRC32();
        crc.reset();
        buffer.clear();
        crc.update(buffer.array());
        return (int) crc.getValue();
    }

    public void addElement(DfuAeImageElement element) {
        elements.add(element);
        dwNbElements = elements.size();
        // Each element adds its data length plus 8 bytes for its address and size fields (2 × 32
        // bits / 8).
        dwTargetSize += element.getDwElementSize() + (2 * Integer.SIZE / 8);
    }

    protected boolean writeToBuffer(ByteBuffer buffer) {
        try {
            buffer.put(szSignature.getBytes("ISO-8859-1"));
            buffer.put(bAlternateSetting);
            buffer.putInt(bTargetNamed);
            byte[] target = new byte[255];
            Arrays.fill(target, (byte) 0);
            // The name must be at most 255 characters, or arraycopy throws. It is written even
            // when bTargetNamed is 0.
            System.arraycopy(szTargetName.getBytes("ISO-8859-1"), 0, target, 0, szTargetName.length());
            buffer.put(target);
            buffer.putInt(dwTargetSize);
            buffer.putInt(dwTargetCRC);
            buffer.putInt(dwNbElements);
            for (DfuAeImageElement element : elements) {
                element.writeToBuffer(buffer);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The result is true even when the encoding exception was caught.
        return true;
    }

}
