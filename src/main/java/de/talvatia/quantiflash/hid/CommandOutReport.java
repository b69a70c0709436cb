/*
 * Builds report 0x14 carrying a command number, a short parameter and optional ints. It can also
 * parse the same layout back. getInReportIdentity names the matching 0x15 CommandInReport by
 * report ID and command number.
 */
package de.talvatia.quantiflash.hid;

import de.talvatia.hid.OutReport;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class CommandOutReport extends OutReport {
    private Command cmd;
    private short cmd_param;
    private int[] params;

    public CommandOutReport(Command cmd, short cmd_param, int[] params) {
        super(0x14, 4, 15);
        this.cmd = cmd;
        this.cmd_param = cmd_param;
        this.params = params;
    }

    /**
     * This constructor leaves cmd_param at its default 0.
     */
    public CommandOutReport(Command cmd, int[] params) {
        super(0x14, 4, 15);
        this.cmd = cmd;
        this.params = params;
    }

    public CommandOutReport() {
        super(0x14, 4, 15);
    }

    public Command getCmd() {
        return cmd;
    }

    public void setCmd(Command cmd) {
        this.cmd = cmd;
    }

    public synchronized short getCmdParam() {
        return cmd_param;
    }

    public synchronized void setCmdParam(short cmd_param) {
        this.cmd_param = cmd_param;
    }

    public int[] getParams() {
        return params;
    }

    public void setParams(int[] params) {
        this.params = params;
    }

    /**
     * The layout is the command number as a short, then cmd_param, then the ints. The ints go
     * through an IntBuffer view, which starts at buf's current position but does not advance it.
     */
    public void addToBuffer(ByteBuffer buf) {
        buf.putShort((short) cmd.getNumVal());
        buf.putShort(cmd_param);
        // With null params, only the two shorts (4 bytes) are written.
        if (params != null) {
            IntBuffer int32Buf = buf.asIntBuffer();
            int32Buf.put(params);
        }
    }

    public void extractBufferData(ByteBuffer buf) {
        cmd = Command.UNKNOWN.getEnum(buf.getShort());
        cmd_param = buf.getShort();
        params = extractInts(buf, getReportCount() - 1);
    }

    @Override
    public String getInReportIdentity() {
        // The hex text of 0x15 and the command number equals CommandInReport.getReportIdentity for
        // the same command.
        return Integer.toHexString(0x15) + Integer.toHexString(cmd.getNumVal());
    }

    @Override
    public String toString() {
        return super.toString() + " - Cmd " + cmd.name() + " - Param " + cmd_param;
    }
}
