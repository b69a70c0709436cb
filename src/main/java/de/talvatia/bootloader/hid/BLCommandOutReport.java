/*
 * Builds bootloader command requests with report ID 20: the command code and parameter as shorts,
 * then optional int parameters. It names its expected reply as report 21 with the same command.
 */
package de.talvatia.bootloader.hid;

import de.talvatia.hid.OutReport;

import java.nio.ByteBuffer;

public class BLCommandOutReport extends OutReport {

    private BLCommand cmd;
    private short cmd_param;
    private int params[];

    public BLCommandOutReport(BLCommand cmd, short cmd_param, int[] params) {
        super((short)20, (short)4, (short)15);
        this.cmd = cmd;
        this.cmd_param = cmd_param;
        this.params = params;
    }

    /**
     * cmd_param keeps its default of 0.
     */
    public BLCommandOutReport(BLCommand cmd, int params[]) {
        super((short)20, (short)4, (short)15);
        this.cmd = cmd;
        this.params = params;
    }

    /**
     * Leaves cmd null, so it must be set before addToBuffer or toString, which read its code and
     * name.
     */
    public BLCommandOutReport() {
        super((short)20, (short)4, (short)15);
    }

    public BLCommand getCmd() {
        return cmd;
    }

    public void setCmd(BLCommand cmd) {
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


    @Override
    public void addToBuffer(ByteBuffer reportdata) {
        // The code is narrowed to a short; the largest code, 0x200, fits.
        reportdata.putShort((short)cmd.getNumVal());
        reportdata.putShort(cmd_param);
        if(params != null) {
            // asIntBuffer makes a view that starts at the current position and uses the buffer's
            // byte order, and writing through it does not move reportdata's position. params must
            // fit in the remaining bytes, or the view throws BufferOverflowException.
            reportdata.asIntBuffer().put(params);
        }
    }

    @Override
    public void extractBufferData(ByteBuffer reportdata) {
        cmd = BLCommand.UNKNOWN.getEnum(reportdata.getShort());
        cmd_param = reportdata.getShort();
        params = extractInts(reportdata, getReportCount() - 1);
    }

    @Override
    public String getInReportIdentity() {
        // 0x15 is 21, so WATCHDOG (3) yields 153, equal to BLCommandInReport.getReportIdentity for
        // that command.
        return Integer.toHexString(21) + Integer.toHexString(cmd.getNumVal());
    }

    @Override
    public String toString() {
        return super.toString() + " - Cmd " + cmd.name() + " - Param " + cmd_param;
    }

}
