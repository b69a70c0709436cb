/*
 * Requests a memory dump between start and end, sent with report ID 14 as two ints.
 */
package de.talvatia.bootloader.hid;

import de.talvatia.hid.OutReport;

import java.nio.ByteBuffer;

public class ReadDumpOutReport extends OutReport{
    int start;
    int end;

    public  ReadDumpOutReport(int start, int end) {
        super(14, 4, (short)2);
        this.start = start;
        this.end = end;
    }
    public  ReadDumpOutReport() {
        super(14, 4, (short)2);
    }

    @Override
    public void addToBuffer(ByteBuffer buffer) {
        buffer.putInt(start);
        buffer.putInt(end);
    }

    @Override
    public void extractBufferData(ByteBuffer reportdata) {
        start = reportdata.getInt();
        end = reportdata.getInt();
    }

    @Override
    public String getInReportIdentity() {
        // Replies are report 15, so start 0x100 and end 0x200 give f100200.
        return Integer.toHexString(15) + Integer.toHexString(start) + Integer.toHexString(end);
    }

    @Override
    public String toString() {
        return super.toString() + " - Start " + start + ", End " + end;
    }
}
