/*
 * Parses report 0x11, which answers a parameter get. It keeps the same 4 value bytes as both an
 * int and a float, and the caller chooses by parameter.
 */
package de.talvatia.quantiflash.hid;

import java.nio.ByteBuffer;

public class GetParamInReport extends ParamInReport {

    int valueInt;
    float valueFloat;

    public GetParamInReport() {
        super(0x11, 4, 3);
    }

    public int getValueInt() {
        return valueInt;
    }

    public float getValueFloat() {
        return valueFloat;
    }

    public void extractBufferData(ByteBuffer buf) {
        super.extractBufferData(buf);
        valueInt = buf.getInt();
        // Stepping back 4 bytes rereads the same bits as a float. For example, 0x3f800000 reads as
        // 1.0f.
        buf.position(buf.position() - 4);
        valueFloat = buf.getFloat();
    }

    @Override
    public String toString() {
        return super.toString() + ", Value " + "0x"+Integer.toHexString(valueInt) + " / " + valueInt + " / " + valueFloat;
    }
}
