/*
 * Aggregates what is read from a bootloader device: its parameters, firmware metadata per slot,
 * and memory dumps keyed by start address. updateFromHIDInReport dispatches on the report class.
 * Get- and set-parameter reports go to the device data. Firmware-meta reports with a positive size
 * replace the Firmware of their slot. Dump reports with a positive size are merged into the Dump
 * with the same start address. Only get-parameter reports can yield a non-null UpdateType.
 */
package de.talvatia.bootloader.model;

import de.talvatia.application.UpdateType;
import de.talvatia.bootloader.hid.BLGetParamInReport;
import de.talvatia.bootloader.hid.BLSetParamInReport;
import de.talvatia.bootloader.hid.ReadDumpInReport;
import de.talvatia.bootloader.hid.ReadFirmwareMetaInReport;
import de.talvatia.hid.InReport;
import de.talvatia.hid.OutReport;
import de.talvatia.model.AbstractData;

import java.util.Hashtable;

public class BootloaderData extends AbstractData {

    public BootloaderDeviceData device;
    public Hashtable<Byte, Firmware> firmwares;
    public Hashtable<Integer, Dump> dumps;
    
    public BootloaderData() {
        device = new BootloaderDeviceData();
        firmwares = new Hashtable<Byte, Firmware>();
        dumps = new Hashtable<Integer, Dump>();
    }
    
    @Override
    public UpdateType updateFromHIDInReport(InReport report) {
        UpdateType type = null;
        if (report instanceof BLGetParamInReport)
            type = device.updateFromHIDInReport(report);
        // The UpdateType from a set-parameter report is dropped, so the method returns null for
        // it.
        if (report instanceof BLSetParamInReport)
            device.updateFromHIDInReport(report);
        if (report instanceof ReadFirmwareMetaInReport) {
            ReadFirmwareMetaInReport reportTmp = (ReadFirmwareMetaInReport) report;
            // A slot reported with size 0 gets no entry, and any older entry for that slot is left
            // in place.
            if (reportTmp.size > 0) {
                Firmware firmware = new Firmware();
                firmware.updateFromHIDInReport(report);
                firmwares.put(Byte.valueOf(reportTmp.slot), firmware); 
            }
        }
        if (report instanceof ReadDumpInReport) {
            ReadDumpInReport reportTmp = (ReadDumpInReport) report;
            if (reportTmp.size > 0) {           
                Integer startAddress = new Integer(reportTmp.start);
                Dump dump;
                if (dumps.containsKey(startAddress)) {
                    dump = dumps.get(startAddress);
                } else {
                    // The range and format come from the first report for this start address;
                    // later reports with the same start reuse them.
                    dump = new Dump(reportTmp.start, reportTmp.end, reportTmp.format, reportTmp.format_conf);
                    dumps.put(startAddress, dump); 
                }
                dump.updateFromHIDInReport(reportTmp);
            }
        }
        return type;
    }

    @Override
    public OutReport[] createHIDOutReports() {
        return null;
    }

}
