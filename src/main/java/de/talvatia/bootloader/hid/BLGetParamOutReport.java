/*
 * Requests one parameter with report ID 16, sending the key number and subkey as two ints, and
 * names its expected reply as report 17 for the same pair.
 */
package de.talvatia.bootloader.hid;

import de.talvatia.hid.OutReport;

import java.nio.ByteBuffer;

public class BLGetParamOutReport extends OutReport {

    BLGetSetParameter key;
    int subkey;

    public BLGetParamOutReport(BLGetSetParameter key, int subkey) {
        super(16, 4, (short)2);
        this.key = key;
        this.subkey = subkey;
    }


    public BLGetParamOutReport() {
        super(16, 4, (short)2);
    }


    @Override
    public void addToBuffer(ByteBuffer reportdata) {
        // key must be set, so an instance from the no-argument constructor needs a key before it
        // is sent.
        reportdata.putInt(key.getNumVal());
        reportdata.putInt(subkey);
    }

    @Override
    public void extractBufferData(ByteBuffer reportdata) {
        key = BLGetSetParameter.getEnum(reportdata.getInt());
        subkey = reportdata.getInt();
    }

    @Override
    public String getInReportIdentity() {
        // 17 is hex 11, so CPU_ID (0x10) with subkey 2 gives 11102.
        return Integer.toHexString(17) + Integer.toHexString(key.getNumVal()) + Integer.toHexString(subkey);
    }

    @Override
    public String toString() {
        return super.toString() + " - Key " + key.name() + ", Subkey " + subkey;
    }
}
