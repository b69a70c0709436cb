/*
 * Reads and writes a DfuAe container: an 11-byte header, a list of DfuAeImage targets, and a
 * 16-byte suffix ending in a CRC. Parsing checks each fixed field and then the CRC over the whole
 * buffer, setting bLoaded only when every check passes. For building, the three-id constructor and
 * addImage grow dfuImageSize so that writeToBuffer can allocate exactly the bytes it fills and
 * place the CRC in the last four.
 */
package de.talvatia.bootloader.model.dfuae1;

import de.talvatia.application.Log;
import de.talvatia.bootloader.model.FileFormatException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

public class DfuAeFile {

    private final static int DFU_FileSizeMax = 2000000;
    private final static int DFU_ImageSizeMin = 1;
    private final static int DFU_ImageSizeMax = 2097152;
    private boolean bLoaded = false;
    private final String szSignature = "DfuAe";
    private final byte bVersion = 2;
    private int dfuImageSize;
    private byte bTargets;
    private List<DfuAeImage> dfuImages = new ArrayList<>();
    private short bcdDevice;
    private short idProduct;
    private short idVendor;
    private final short bcdDFU = 0x011B;
    private final String ucDfuSignature = "UFD";
    private final byte bLength = 16;
    private int dwCRC;

    /**
     * A buffer that fails any header, suffix or CRC check ends in FileFormatException.
     */
    public DfuAeFile(ByteBuffer buffer) throws FileFormatException {
        if (!readFromBuffer(buffer)) {
            throw new FileFormatException();
        }
    }

    /**
     * A null file, an unreadable file, or one of 2,000,000 bytes or more is skipped silently, as
     * is an IOException. The parse result is ignored, so callers must check isbLoaded. Errors
     * thrown by image parsing still propagate.
     */
    public DfuAeFile(File file) throws FileFormatException {
        if (null != file && file.canRead() && file.length() < DFU_FileSizeMax) {
            try {
                ByteBuffer buffer = ByteBuffer.allocate((int) file.length()).order(ByteOrder.LITTLE_ENDIAN);
                buffer.put(Files.readAllBytes(file.toPath()));
                // clear rewinds to position 0 after the bulk put, so parsing starts at the
                // signature.
                buffer.clear();
                readFromBuffer(buffer);
            } catch (IOException e) {
            }
        }
    }

    public DfuAeFile(short idVendor, short idProduct, short bcdDevice) {
        this.idVendor = idVendor;
        this.idProduct = idProduct;
        this.bcdDevice = bcdDevice;
        // 27 bytes cover the empty container: 5 signature + 1 version + 4 size + 1 target count,
        // plus 2 × 4 id fields + 3 "UFD" + 1 length + 4 CRC.
        this.dfuImageSize = 27;
    }

    /**
     * @return the bLoaded
     */
    public boolean isbLoaded() {
        return bLoaded;
    }

    /**
     * @return the dfuImageSize
     */
    public int getDfuImageSize() {
        return dfuImageSize;
    }

    /**
     * @return the bTargets
     */
    public byte getbTargets() {
        return bTargets;
    }

    /**
     * @return the dfuImages
     */
    public List<DfuAeImage> getDfuImages() {
        return dfuImages;
    }

    /**
     * @return the bcdDevice
     */
    public short getBcdDevice() {
        return bcdDevice;
    }

    /**
     * @return the idProduct
     */
    public short getIdProduct() {
        return idProduct;
    }

    /**
     * @return the idVendor
     */
    public short getIdVendor() {
        return idVendor;
    }

    /**
     * @return the dwCRC
     */
    public int getDwCRC() {
        return dwCRC;
    }

    private boolean readFromBuffer(ByteBuffer buffer) throws FileFormatException {
        bLoaded = false;
        try {
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            byte[] szSignaturePuffer = new byte[szSignature.length()];
            buffer.get(szSignaturePuffer, 0, szSignature.length());
            if (!Arrays.equals(szSignature.getBytes("ISO-8859-1"), szSignaturePuffer)) {
                Log.error("Wrong Signature!");
                return false;
            }
            if (bVersion != buffer.get()) {
                Log.error("Wrong bVersion!");
                return false;
            }
            dfuImageSize = buffer.getInt();
            // The declared size is only range-checked, from 1 to 2097152, and is not compared with
            // the buffer length.
            if (dfuImageSize < DFU_ImageSizeMin || dfuImageSize > DFU_ImageSizeMax) {
                Log.error("Image size out of range!");
                return false;
            }
            bTargets = buffer.get();
            // bTargets is a signed byte, so a stored count above 127 reads as negative and no
            // images are parsed.
            for (byte i = 0; i < bTargets; i++) {
                // Images are appended to the existing list. A malformed target throws
                // FileFormatException out of this method.
                dfuImages.add(new DfuAeImage(buffer));
            }
            bcdDevice = buffer.getShort();
            idProduct = buffer.getShort();
            idVendor = buffer.getShort();
            short bcdDFUValue = buffer.getShort();
            if (bcdDFU != bcdDFUValue) {
                Log.error("Wrong bcdDFU!");
                return false;
            }
            byte[] ucDfuSignaturePuffer = new byte[ucDfuSignature.length()];
            buffer.get(ucDfuSignaturePuffer, 0, ucDfuSignature.length());
            if (!Arrays.equals(ucDfuSignature.getBytes("ISO-8859-1"), ucDfuSignaturePuffer)) {
                Log.error("Wrong DFU Signature!");
                return false;
            }
            if (bLength != buffer.get()) {
                Log.error("Wrong bLength!");
                return false;
            }
            dwCRC = buffer.getInt();
            // The stored CRC is the bitwise complement of the CRC32 over everything before it
            CRC32 crc = new CRC32();
            crc.reset();
            // The CRC covers bytes 0 through capacity minus 5, so the buffer must end exactly
            // after the stored CRC.
            buffer.clear();
            byte[] array = new byte[buffer.capacity() - 4];
            buffer.get(array);
            crc.update(array);
            // -x - 1 is the bitwise complement, and the int cast keeps its low 32 bits. For
            // example, a CRC32 of 0x12345678 must be stored as 0xEDCBA987.
            if ((int) (-crc.getValue() - 1 & 0xFFFFFFFF) != dwCRC) {
                Log.error("DFUAE CRC mismatch!");
                return false;
            }
            bLoaded = true;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return bLoaded;
    }

    /**
     * The count is kept as a byte. The size grows by the image's element bytes plus its 278-byte
     * prefix, the number of bytes DfuAeImage.writeToBuffer writes.
     */
    public void addImage(DfuAeImage image) {
        dfuImages.add(image);
        bTargets = (byte) dfuImages.size();
        dfuImageSize += image.getDwTargetSize() + image.getPrefixSize();
    }

    public ByteBuffer writeToBuffer() {
        // The capacity comes from dfuImageSize, so the written content must total exactly that
        // minus the 4 CRC bytes. Otherwise the put overflows or the CRC lands in the wrong place.
        ByteBuffer buffer = ByteBuffer.allocate(dfuImageSize).order(ByteOrder.LITTLE_ENDIAN);
        try {
            buffer.put(szSignature.getBytes("ISO-8859-1"));
            buffer.put(bVersion);
            buffer.putInt(dfuImageSize);
            buffer.put(bTargets);
            for (DfuAeImage image : dfuImages) {
                image.writeToBuffer(buffer);
            }
            buffer.putShort(bcdDevice);
            buffer.putShort(idProduct);
            buffer.putShort(idVendor);
            buffer.putShort(bcdDFU);
            buffer.put(ucDfuSignature.getBytes("ISO-8859-1"));
            buffer.put(bLength);
            CRC32 crc = new CRC32();
            crc.reset();
            // After the CRC input is read, the position sits at capacity minus 4, so putInt places
            // the CRC in the last four bytes.
            buffer.clear();
            byte[] array = new byte[buffer.capacity() - 4];
            buffer.get(array);
            crc.update(array);
            dwCRC = (int) (-crc.getValue() - 1 & 0xFFFFFFFF);
            buffer.putInt(dwCRC);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The buffer is returned with its position at its end, not flipped.
        return buffer;
    }

}
