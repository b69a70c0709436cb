/*
 * Decodes one chunk of a memory dump, report ID 15: start, end and pos as ints, then size, format
 * and format_conf bytes, then the data.
 */
package de.talvatia.bootloader.hid;

import de.talvatia.hid.InReport;

import java.nio.ByteBuffer;

public class ReadDumpInReport extends InReport {
    public int start;
    public int end;
    public int pos;
    public byte size;
    public byte format;
    public byte format_conf;
    public byte[] data;

    public ReadDumpInReport() {
        super(15, 1, 63);
    }

    @Override
    public void extractBufferData(ByteBuffer reportdata) {
        start = reportdata.getInt();
        end = reportdata.getInt();
        pos = reportdata.getInt();
        size = reportdata.get();
        format = reportdata.get();
        format_conf = reportdata.get();
        // After the 15 header bytes it takes 64 - 16 = 48 data bytes, so 63 bytes are read in all.
        data = extractBytes(reportdata, 64 - 16);
    }

    @Override
    public String getReportIdentity() {
        // Hex 15 is f, and pos is left out, so every chunk of one dump gets the same string, which
        // ReadDumpOutReport also builds.
        return Integer.toHexString(getReportID()) + Integer.toHexString(start) + Integer.toHexString(end);
    }

    @Override
    public String toString() {
        return super.toString() + " - Start " + start + ", End " + end + ", Pos " + pos + ", Size " + size +
                ", Format " + format + ", FormatConf " + format_conf;
    }


}
