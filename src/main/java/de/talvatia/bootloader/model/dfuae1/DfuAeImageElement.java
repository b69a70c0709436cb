/*
 * Holds one memory block of a DFU target: a 4-byte address, a 4-byte size and that many data
 * bytes. It is parsed from a buffer at its current position, or wrapped around an existing buffer
 * whose capacity sets the size.
 */
package de.talvatia.bootloader.model.dfuae1;

import de.talvatia.bootloader.model.FileFormatException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DfuAeImageElement {

    private boolean bLoaded = false;
    private int dwElementAddress;
    private int dwElementSize;
    private ByteBuffer data;

    public DfuAeImageElement(ByteBuffer buffer) throws FileFormatException {
        if (!readFromBuffer(buffer)) {
            throw new FileFormatException();
        }
    }

    /**
     * The given buffer is kept as is, and its capacity becomes the element size.
     */
    public DfuAeImageElement(int dwElementAddress, ByteBuffer data) {
        this.dwElementAddress = dwElementAddress;
        this.dwElementSize = data.capacity();
        this.data = data;
    }

    /**
     * @return the bLoaded
     */
    public boolean isbLoaded() {
        return bLoaded;
    }

    /**
     * @return the dwElementAddress
     */
    public int getDwElementAddress() {
        return dwElementAddress;
    }

    /**
     * @return the dwElementSize
     */
    public int getDwElementSize() {
        return dwElementSize;
    }

    /**
     * @return the data
     */
    public ByteBuffer getData() {
        return data;
    }

    private boolean readFromBuffer(ByteBuffer buffer) throws FileFormatException {
        bLoaded = false;
        dwElementAddress = buffer.getInt();
        dwElementSize = buffer.getInt();
        // A negative size, or one larger than the bytes remaining, leaves bLoaded false, so the
        // constructor throws.
        if (dwElementSize >= 0 && dwElementSize <= buffer.remaining()) {
            data = ByteBuffer.allocate(dwElementSize).order(ByteOrder.LITTLE_ENDIAN);
            int limit = buffer.limit();
            // The limit is narrowed so put copies exactly dwElementSize bytes, then restored to
            // its previous value so later reads continue.
            buffer.limit(buffer.position() + dwElementSize);
            data.put(buffer);
            buffer.limit(limit);
            bLoaded = true;
        }
        return bLoaded;
    }

    protected boolean writeToBuffer(ByteBuffer buffer) {
        buffer.putInt(dwElementAddress);
        buffer.putInt(dwElementSize);
        // clear rewinds the data so the whole block is written, whatever position an earlier put
        // left.
        data.clear();
        buffer.put(data);
        return true;
    }

}
