/*
 * Holds the bootloader device's parameters and updates them from get-parameter reports.
 * updateFromHIDInReport switches on the report key and stores the integer value. Version keys are
 * wrapped in VersionNumber and the status in StatusStruct, and updateLastMillisec is called for
 * each key that is handled. Only a change in the status state is reported, as
 * QuantiFlashUpdateType.STATE; every other report returns null. Apart from activeFirmware, the
 * properties come from AbstractDeviceData.
 */
package de.talvatia.bootloader.model;

import de.talvatia.application.UpdateType;
import de.talvatia.bootloader.hid.BLGetParamInReport;
import de.talvatia.hid.InReport;
import de.talvatia.hid.OutReport;
import de.talvatia.model.StatusStruct;
import de.talvatia.model.VersionNumber;
import de.talvatia.quantiflash.QuantiFlashUpdateType;
import de.talvatia.quantiflash.model.AbstractDeviceData;

import java.util.ArrayList;

import javafx.beans.property.SimpleIntegerProperty;

public class BootloaderDeviceData extends AbstractDeviceData {

    /**
     * This is a JavaFX property, so observers can follow its value. It stays 0 until an
     * ACTIVE_FIRMWARE key arrives.
     */
    public final SimpleIntegerProperty activeFirmware;

    public BootloaderDeviceData() {
        activeFirmware = new SimpleIntegerProperty(0);
    }

    @Override
    public UpdateType updateFromHIDInReport(InReport report) {
        QuantiFlashUpdateType changedBitfields = null;
        if (report instanceof BLGetParamInReport) {
            BLGetParamInReport reportTmp = (BLGetParamInReport) report;
            switch (reportTmp.getKey()) {
            case STATUS: {
                StatusStruct status = new StatusStruct(reportTmp.getValueInt());
                // The first status, when nothing is stored yet, always counts as a change. After
                // that, states are compared with equals.
                if ((statusFields.get() == null) || (!status.state.equals(statusFields.get().state)))
                    changedBitfields = QuantiFlashUpdateType.STATE;
                // The status is stored on every report, even when the state is the same, so the
                // property always holds the latest struct.
                statusFields.set(status);
                updateLastMillisec();
                break;
            }
            case FIRMWARE_VERSION: {
                firmware.set(new VersionNumber(reportTmp.getValueInt()));
                updateLastMillisec();
                break;
            }
            case HARDWARE_VERSION: {
                hardware.set(new VersionNumber(reportTmp.getValueInt()));
                updateLastMillisec();
                break;
            }
            case SERIAL: {
                serialNumber.set(reportTmp.getValueInt());
                updateLastMillisec();
                break;
            }
            case ACTIVE_FIRMWARE: {
                activeFirmware.set(reportTmp.getValueInt());
                updateLastMillisec();
                break;
            }
            case DEVICE_FLAGS: {
                deviceFlags.set(reportTmp.getValueInt());
                updateLastMillisec();
                break;
            }
            case MAINBOARD_VERSION: {
                mainboard.set(new VersionNumber(reportTmp.getValueInt()));
                updateLastMillisec();
                break;
            }
            case FRONTPANEL_VERSION: {
                frontpanel.set(new VersionNumber(reportTmp.getValueInt()));
                updateLastMillisec();
                break;
            }
            case LEDCARD_VERSION: {
                ledcard.set(new VersionNumber(reportTmp.getValueInt()));
                updateLastMillisec();
                break;
            }
            case HARDWARE_CONFIGURATION: {
                // Updates the held object in place instead of setting a new one, so
                // hardwareConfiguration.get() must already be non-null.
                hardwareConfiguration.get().setValue(reportTmp.getValueInt());
                updateLastMillisec();
                break;
            }
            case BATTERY_CAPACITY: {
                batteryCapacity.set(reportTmp.getValueInt());
                updateLastMillisec();
                break;
            }
            case BATTERY_RESISTANCE: {
                batteryResistance.set(reportTmp.getValueInt());
                updateLastMillisec();
                break;
            }
            case BATTERY_EOC: {
                batteryEOC.set(reportTmp.getValueInt());
                updateLastMillisec();
                break;
            }
            case BATTERY_RSENSE: {
                batteryRsense.set(reportTmp.getValueInt());
                updateLastMillisec();
                break;
            }
            case CPU_ID: {
                cpuId.set(reportTmp.getValueInt());
                updateLastMillisec();
                break;
            }
            case CPU_SIGNATURE: {
                cpuSignature.set(reportTmp.getValueInt());
                updateLastMillisec();
                break;
            }
            case CPU_REVISION: {
                cpuRevision.set(reportTmp.getValueInt());
                updateLastMillisec();
                break;
            }
            case CPU_FLASH_SIZE: {
                cpuFlashSize.set(reportTmp.getValueInt());
                updateLastMillisec();
                break;
            }
            case CPU_UNIQUE_ID: {
                // The subkey indexes the uiniqueIds list, which is padded with zeros until that
                // index exists. For example, with one entry and subkey 3, zeros are added at 1, 2
                // and 3, and then index 3 is overwritten with the value.
                while (reportTmp.getSubkey() >= ((ArrayList) uiniqueIds.get()).size())
                    ((ArrayList) uiniqueIds.get()).add(Integer.valueOf(0));
                ((ArrayList) uiniqueIds.get()).set(reportTmp.getSubkey(), reportTmp.getValueInt());
                updateLastMillisec();
                break;
            }
            // Keys not listed are ignored and leave the timestamp untouched.
            default:
                break;
        }
        }
        return changedBitfields;
    }

    @Override
    public OutReport[] createHIDOutReports() {
        return null;
    }

}
