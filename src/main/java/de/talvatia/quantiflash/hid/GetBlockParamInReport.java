/*
 * Parses report 0x17, which carries one block-sized parameter chunk after the ParamInReport
 * header. The chunk has a package number, a block size and raw bytes, trimmed to the block size.
 * getValueString decodes the bytes as ISO-8859-1 text.
 */
package de.talvatia.quantiflash.hid;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class GetBlockParamInReport extends ParamInReport {
    /**
     * 8 + 2 + 2 = 12 header bytes, leaving 63 - 12 = 51 data bytes.
     */
    final static int reportHeaderSize = 8 + 2 + 2;
    final static int reportDataSize = 60 + 3 - reportHeaderSize;

    short packageNo;
    short blockSize;

    ByteBuffer value;

    public GetBlockParamInReport() {
        super(0x17, 1, 60 + 3);
    }

    public int getPackageNo() {
        return packageNo;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public ByteBuffer getValue() {
        return value;
    }

    public String getValueString() {
        return new String(value.array(), 0, value.limit(), StandardCharsets.ISO_8859_1);
    }

    public void extractBufferData(ByteBuffer buf) {
        super.extractBufferData(buf);
        packageNo = buf.getShort();
        blockSize = buf.getShort();
        // The remaining bytes are copied into a new buffer of exactly that size. Its limit starts
        // at that size.
        value = ByteBuffer.allocate(buf.remaining());
        value.put(buf);
        // The limit is trimmed only when blockSize is smaller. For example, 51 bytes received with
        // blockSize 10 keep the first 10 bytes. A negative blockSize makes limit() throw.
        if (blockSize < value.limit())
            value.limit(blockSize);
    }

    @Override
    public String getReportIdentity() {
        return Integer.toHexString(getReportID()) +
                Integer.toHexString(key.getNumVal()) +
                Integer.toHexString(subkey1) + Integer.toHexString(subkey2) + Integer.toHexString(subkey3) + Integer.toHexString(subkey4);
    }

    @Override
    public String toString() {
        return super.toString() + ", " +
                "Value " + value.limit() +
                " Bytes: " + (getKey().equals(GetSetParameter.CHANNEL_NAME) ? "\"" + getValueString() + "\"" : "");
    }
}
