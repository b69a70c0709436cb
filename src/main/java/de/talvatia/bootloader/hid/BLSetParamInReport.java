/*
 * Decodes the reply to a parameter write, report ID 19, as three ints: key, subkey and value.
 */
package de.talvatia.bootloader.hid;

import de.talvatia.hid.InReport;

import java.nio.ByteBuffer;

public class BLSetParamInReport extends InReport {

    BLGetSetParameter key;
    int subkey;
    int valueInt;

    public BLSetParamInReport() {
        super(19, 4, (short)3);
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
        // key is null for a number no constant defines.
        key = BLGetSetParameter.getEnum(reportdata.getInt());
        subkey = reportdata.getInt();
        valueInt = reportdata.getInt();

    }

    @Override
    public String getReportIdentity() {
        // Hex report ID 13 followed by the hex key and subkey, the same string BLSetParamOutReport
        // builds; the value does not enter it.
        return Integer.toHexString(getReportID()) + Integer.toHexString(key.getNumVal()) + Integer.toHexString(subkey);
    }

    @Override
    public String toString() {
        return super.toString() + " - Key " + key.name() + ", Subkey " + subkey + ", Value " + valueInt;
    }
}
