/*
 * Decodes a bootloader command reply with report ID 21: a command code and a parameter as shorts,
 * followed by ints for the rest of the report.
 */
package de.talvatia.bootloader.hid;

import de.talvatia.hid.ICommand;
import de.talvatia.hid.InReport;

import java.nio.ByteBuffer;

public class BLCommandInReport extends InReport {

    private ICommand cmd;
    private short cmd_param;
    private int params[];

    public BLCommandInReport() {
        super((short)21, (short)4, (short)15);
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
    public void extractBufferData(ByteBuffer reportdata) {
        // cmd is null when the code matches no BLCommand.
        cmd = BLCommand.UNKNOWN.getEnum(reportdata.getShort());
        cmd_param = reportdata.getShort();
        // The two shorts fill the first four bytes, so one int fewer than getReportCount() follows
        // them.
        params = extractInts(reportdata, getReportCount() - 1);
    }

    @Override
    public String getReportIdentity() {
        // Concatenates the hex report ID and the hex command code, so 21 with INIT (4) gives 154,
        // the string BLCommandOutReport builds for its reply.
        return Integer.toHexString(getReportID()) + Integer.toHexString(cmd.getNumVal());
    }

    @Override
    public String toString() {
        return super.toString() + " - Cmd " + cmd.name() + " - Param " + cmd_param;
    }

}
