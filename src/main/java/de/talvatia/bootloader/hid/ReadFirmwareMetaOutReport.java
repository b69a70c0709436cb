/*
 * Asks the device for one slot's firmware metadata with report ID 8, carrying only the slot byte.
 */
package de.talvatia.bootloader.hid;

import de.talvatia.hid.OutReport;

import java.nio.ByteBuffer;

public class ReadFirmwareMetaOutReport extends OutReport {
    byte slot;

    public ReadFirmwareMetaOutReport(byte slot) {
        super(8, 1, 1);
        this.slot = slot;
    }
    public ReadFirmwareMetaOutReport() {
        super(8, 1, 1);
    }

    @Override
    public void addToBuffer(ByteBuffer reportdata) {
        reportdata.put(slot);
    }

    @Override
    public void extractBufferData(ByteBuffer reportdata) {
        slot = reportdata.get();
    }

    @Override
    public String getInReportIdentity() {
        // The reply is report 9, so slot 2 gives 92, the string ReadFirmwareMetaInReport builds
        // for it.
        return Integer.toHexString(9) + Integer.toHexString(slot);
    }

    @Override
    public String toString() {
        return super.toString() + " - Slot " + slot;
    }
    
}
