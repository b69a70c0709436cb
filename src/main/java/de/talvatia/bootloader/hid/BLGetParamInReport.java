/*
 * Decodes a parameter reply with report ID 17 as three ints: key, subkey and value.
 */
package de.talvatia.bootloader.hid;

import de.talvatia.hid.InReport;

import java.nio.ByteBuffer;

public class BLGetParamInReport extends InReport {

    BLGetSetParameter key;
    int subkey;
    int valueInt;

    public BLGetParamInReport() {
        super(17, 4, (short)3);
    }

    public BLGetSetParameter getKey() {
        return key;
    }

    public int getSubkey() {
        return subkey;
    }

    public int getValueInt() {
        return valueInt;
    }

    @Override
    public void extractBufferData(ByteBuffer reportdata) {
        // key is null for a number BLGetSetParameter does not define.
        key = BLGetSetParameter.getEnum(reportdata.getInt());
        subkey = reportdata.getInt();
        valueInt = reportdata.getInt();

    }

    @Override
    public String getReportIdentity() {
        // Concatenates the hex report ID, key and subkey, so SERIAL (3) with subkey 0 gives 1130,
        // the string BLGetParamOutReport builds for its reply.
        return Integer.toHexString(getReportID()) + Integer.toHexString(key.getNumVal()) + Integer.toHexString(subkey);
    }

    @Override
    public String toString() {
        // The value is printed in hex here, whereas BLSetParamInReport prints it in decimal.
        return super.toString() + " - Key " + key.name() + ", Subkey " + subkey + ", Value " + Integer.toHexString(valueInt);
    }
}
