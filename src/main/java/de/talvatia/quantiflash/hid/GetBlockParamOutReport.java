/*
 * Builds report 0x16, which requests a block parameter by key and four subkey bytes.
 * getInReportIdentity yields the same hex text that GetBlockParamInReport.getReportIdentity
 * produces for a 0x17 response with the same key and subkeys, which pairs the two.
 */
package de.talvatia.quantiflash.hid;

import de.talvatia.hid.OutReport;

import java.nio.ByteBuffer;

public class GetBlockParamOutReport extends OutReport {
    private GetSetParameter key;
    byte subkey1, subkey2, subkey3, subkey4;

    /**
     * The int is split low byte first: 0x00000302 gives subkey1 = 2, subkey2 = 3 and the rest 0.
     * The shift binds before & 0xff, and bytes above 127 become negative but keep their bits.
     */
    public GetBlockParamOutReport(GetSetParameter key, int subkeys) {
        super(0x16, 4, 2);
        this.key = key;
        this.subkey1 = (byte) (subkeys & 0xff);
        this.subkey2 = (byte) (subkeys >> 8 & 0xff);
        this.subkey3 = (byte) (subkeys >> 16 & 0xff);
        this.subkey4 = (byte) (subkeys >> 24 & 0xff);
    }

    /**
     * Only two subkeys are given here; the upper two are set to 0.
     */
    public GetBlockParamOutReport(GetSetParameter key, byte subkey1, byte subkey2) {
        super(0x16, 4, 2);
        this.key = key;
        this.subkey1 = subkey1;
        this.subkey2 = subkey2;
        this.subkey3 = 0;
        this.subkey4 = 0;
    }

    public GetBlockParamOutReport() {
        super(0x16, 4, 2);
    }

    public synchronized GetSetParameter getKey() {
        return key;
    }

    /**
     * Writes 8 bytes: the key number as an int, then subkeys 1 to 4.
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
        // Identity is the hex of 0x17, the key number and each subkey, concatenated in the same
        // order the response side uses.
        return Integer.toHexString(0x17) +
                Integer.toHexString(key.getNumVal()) +
                Integer.toHexString(subkey1) + Integer.toHexString(subkey2) + Integer.toHexString(subkey3) + Integer.toHexString(subkey4);
    }

    @Override
    public String toString() {
        return super.toString() + " - Key " + key.name() + ", Subkey " + subkey1 + ":" + subkey2 + ":" + subkey3 + ":" + subkey4;
    }
}
