/*
 * Builds report 0x10, which requests a single parameter by key and four subkey bytes. It can also
 * parse that layout back. getInReportIdentity produces the hex identity that a GetParamInReport
 * response (0x11) with the same key and subkeys is matched against.
 */
package de.talvatia.quantiflash.hid;

import de.talvatia.hid.OutReport;

import java.nio.ByteBuffer;

public class GetParamOutReport extends OutReport {
    private GetSetParameter key;
    byte subkey1, subkey2, subkey3, subkey4;

    /**
     * The int is split low byte first, so 0x00000302 gives subkey1 = 2, subkey2 = 3 and zeros
     * above. Values above 127 become negative bytes with the same bits.
     */
    public GetParamOutReport(GetSetParameter key, int subkeys) {
        super(0x10, 4, 2);
        this.key = key;
        this.subkey1 = (byte) (subkeys & 0xff);
        this.subkey2 = (byte) (subkeys >> 8 & 0xff);
        this.subkey3 = (byte) (subkeys >> 16 & 0xff);
        this.subkey4 = (byte) (subkeys >> 24 & 0xff);
    }

    /**
     * The two upper subkeys are forced to 0, so this is equivalent to passing (subkey2 << 8 |
     * subkey1) when both are non-negative.
     */
    public GetParamOutReport(GetSetParameter key, byte subkey1, byte subkey2) {
        super(0x10, 4, 2);
        this.key = key;
        this.subkey1 = subkey1;
        this.subkey2 = subkey2;
        this.subkey3 = 0;
        this.subkey4 = 0;
    }

    public GetParamOutReport() {
        super(0x10, 4, 2);
    }

    public synchronized GetSetParameter getKey() { return key; }

    /**
     * Writes 8 bytes: the key number as an int, then subkeys 1 to 4 in order.
     */
    public void addToBuffer(ByteBuffer buf) {
        buf.putInt(key.getNumVal());
        buf.put(subkey1);
        buf.put(subkey2);
        buf.put(subkey3);
        buf.put(subkey4);
        return;
    }

    public void extractBufferData(ByteBuffer buf) {
        key = GetSetParameter.getEnum(buf.getInt());
        subkey1 = buf.get();
        subkey2 = buf.get();
        subkey3 = buf.get();
        subkey4 = buf.get();
        return;
    }

    @Override
    public String getInReportIdentity() {
        // Concatenates the hex of 0x11, the key number and each subkey with no separators.
        return Integer.toHexString(0x11) +
                Integer.toHexString(key.getNumVal()) +
                Integer.toHexString(subkey1) + Integer.toHexString(subkey2) + Integer.toHexString(subkey3) + Integer.toHexString(subkey4);
    }

    @Override
    public String toString() {
        return super.toString() + " - Key " + key.name() + ", Subkey " + subkey1 + ":" + subkey2 + ":" + subkey3 + ":" + subkey4;
    }
}
