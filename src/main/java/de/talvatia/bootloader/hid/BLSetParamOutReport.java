/*
 * Sends a parameter write with report ID 18 as three ints: key number, subkey and value.
 */
package de.talvatia.bootloader.hid;

import de.talvatia.hid.OutReport;

import java.nio.ByteBuffer;

public class BLSetParamOutReport extends OutReport {

    BLGetSetParameter key;
    int subkey;
    int valueInt;

    public BLSetParamOutReport(BLGetSetParameter key, int subkey, int valueInt) {
        super(18, 4, (short)3);
        this.key = key;
        this.subkey = subkey;
        this.valueInt = valueInt;
    }

    /**
     * Leaves key null; it must be set before addToBuffer, which writes its number.
     */
    public BLSetParamOutReport() {
        super(18, 4, (short)3);
    }

    @Override
    public void addToBuffer(ByteBuffer reportdata) {
        reportdata.putInt(key.getNumVal());
        reportdata.putInt(subkey);
        reportdata.putInt(valueInt);
    }

    @Override
    public void extractBufferData(ByteBuffer reportdata) {
        key = BLGetSetParameter.getEnum(reportdata.getInt());
        subkey = reportdata.getInt();
        valueInt = reportdata.getInt();
        
    }

    @Override
    public String getInReportIdentity() {
        // The expected reply is report 19, hex 13, so ACTIVE_CHANNEL (4) with subkey 1 gives 1341
        // whatever value was sent; only the key and subkey enter the string.
        return Integer.toHexString(19) + Integer.toHexString(key.getNumVal()) + Integer.toHexString(subkey);
    }

    @Override
    public String toString() {
        return super.toString() + " - Key " + key.name() + ", Subkey " + subkey + ", Value " + valueInt;
    }
}
