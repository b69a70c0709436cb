/*
 * Collects a memory range that is read from the device in pieces into one buffer. The constructor
 * sizes a zeroed array for start through end inclusive. Each ReadDumpInReport is copied in at its
 * pos minus start, received adds up the bytes stored, and pieces that do not fit are dropped
 * silently.
 */
package de.talvatia.bootloader.model;

import de.talvatia.application.UpdateType;
import de.talvatia.bootloader.hid.ReadDumpInReport;
import de.talvatia.hid.InReport;
import de.talvatia.hid.OutReport;
import de.talvatia.model.AbstractData;

import java.util.Arrays;

public class Dump extends AbstractData {

    public int start;
    public int end;
    public int received;
    public byte   format;
    public byte   format_conf;
    
    public byte[] data;
    
    public Dump() {
        
    }
    
    public Dump ( int start, int end, byte format, byte format_conf ) {
        this.start  = start;
        this.end    = end;
        this.received = 0;
        this.format = format;
        this.format_conf = format_conf;
        // The end is inclusive: start 0x100 and end 0x1FF give 256 bytes.
        this.data = new byte[end - start + 1];
        Arrays.fill(data, (byte)0);
    }
    
    /**
     * Example: with start 0 and end 99, a piece at pos 80 with size 19 gives 80 + 19 = 99, so 20
     * bytes are copied, filling offsets 80 to 99.
     */
    public void addData(int pos, byte size, byte[] data) {
        // a short packet ending at the end address also carries the last byte
        if ( (size < 48) && ((pos + size) == end) )
            size++;
        if ( (data == null) || (this.data == null) || (size < 0) || (size > data.length) )
            return;
        // The offset is computed as a long so that pos minus start cannot overflow an int. The
        // second test keeps offset plus size within the buffer.
        long offset = (long) pos - start;
        if ( (offset < 0) || (offset > this.data.length - size) )
            return;
        System.arraycopy(data, 0, this.data, (int) offset, size );
        // A repeated piece is copied and counted again, so received can exceed the buffer length.
        this.received += size;
    }

    @Override
    public UpdateType updateFromHIDInReport(InReport report) {
        ReadDumpInReport reportTmp = ( ReadDumpInReport ) report;
        addData( reportTmp.pos , reportTmp.size , reportTmp.data );

        updateLastMillisec();
        return null;
    }

    @Override
    public OutReport[] createHIDOutReports() {
        return null;
    }
}
