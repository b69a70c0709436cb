/*
 * Parses an incoming report with ID 0x15 into a command, a short parameter and trailing ints. Its
 * identity string matches the one CommandOutReport.getInReportIdentity builds, which pairs a
 * response with its request.
 */
package de.talvatia.quantiflash.hid;

import de.talvatia.hid.ICommand;
import de.talvatia.hid.InReport;

import java.nio.ByteBuffer;

public class CommandInReport extends InReport {
    private ICommand cmd;
    private short cmd_param;
    private int[] params;

    public CommandInReport() {
        super(0x15, 4, 15);
    }

    public ICommand getCmd() {
        return cmd;
    }

    public synchronized short getCmdParam() {
        return cmd_param;
    }

    public int[] getParams() {
        return params;
    }

    @Override
    public void extractBufferData(ByteBuffer buf) {
        // Command numbers are looked up in Command's map; a number with no constant leaves cmd
        // null.
        cmd = Command.UNKNOWN.getEnum(buf.getShort());
        cmd_param = buf.getShort();
        // After the two shorts, getReportCount() - 1 ints are read.
        params = extractInts(buf, getReportCount() - 1);
    }

    @Override
    public String getReportIdentity() {
        return Integer.toHexString(getReportID()) + Integer.toHexString(cmd.getNumVal());
    }

    @Override
    public String toString() {
        return super.toString() + " - Cmd " + cmd.name() + " - Param " + cmd_param;
    }
}
