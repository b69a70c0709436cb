package de.talvatia.model;

import de.talvatia.application.UpdateType;
import de.talvatia.hid.InReport;
import de.talvatia.hid.OutReport;

/**
 * Data that is read from HID in reports and written back as HID out reports.
 */
public interface IHIDData {
    /**
     * Get data out of HID in report.
     *
     * @param inReport
     * @return
     */
    UpdateType updateFromHIDInReport(InReport inReport);

    /**
     * Create data arrays for HID out report.
     *
     * @return
     */
    OutReport[] createHIDOutReports();
}
