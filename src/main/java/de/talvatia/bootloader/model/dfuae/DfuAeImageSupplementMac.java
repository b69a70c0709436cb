/*
 * Holds a MAC supplement made of a 4-byte serial followed by raw MAC bytes, built from a serial
 * and an array or read from a buffer at its current position. convertDataToByteBuffer writes both
 * parts back out in little-endian order.
 */
package de.talvatia.bootloader.model.dfuae;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DfuAeImageSupplementMac extends DfuAeAbstractImageSupplement {

    private int dwSerial;
    private ByteBuffer data;

    public DfuAeImageSupplementMac(int dwSerial, byte[] macData) {
        super(SupplementType.MAC, 4 + macData.length );
        this.dwSerial = dwSerial;
        data = ByteBuffer.allocate(macData.length).order(ByteOrder.LITTLE_ENDIAN);
        data.put(macData);
    }

    public DfuAeImageSupplementMac(int localSize, ByteBuffer buffer) {
        super(SupplementType.MAC, localSize);
        dwSerial = buffer.getInt();
        // localSize counts the 4 serial bytes plus the MAC bytes, so a size below 4, or more MAC
        // bytes than remain after the serial, throws.
        if (localSize < 4 || localSize - 4 > buffer.remaining()) {
            throw new BufferUnderflowException();
        }
        data = ByteBuffer.allocate(localSize - 4).order(ByteOrder.LITTLE_ENDIAN);
        // Narrowing the source limit makes put copy exactly the MAC length. Afterwards the limit
        // is set to the full capacity, whatever it was before.
        data.put(buffer.limit(buffer.position() + data.capacity()));
        buffer.limit(buffer.capacity());
    }

    /**
     *
     * @return the dwSerial
     */
    public int getDwSerial() {
        return dwSerial;
    }

    /**
     *
     * @return the data
     */
    public ByteBuffer getData() {
        return data;
    }

    @Override
    protected ByteBuffer convertDataToByteBuffer() {
        ByteBuffer buffer = ByteBuffer.allocate(4 + data.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(dwSerial);
        // The constructors leave data's position at its end, so clear rewinds it and the whole MAC
        // is copied.
        data.clear();
        buffer.put(data);
        return buffer;
    }

}
