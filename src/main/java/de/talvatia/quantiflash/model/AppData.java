/*
 * Top-level model of the application: it owns one DeviceData, the pulse settings of each profile
 * and the pulse shapes read from the device. updateFromHIDInReport first hands each incoming
 * report to the device, then passes parameter reports to the active profile's settings. It also
 * builds shapes: a shape meta report opens a pending shape in tmpPulseShapes under its slot, data
 * reports fill it, and a complete shape moves into pulseShapes. Shapes can then be found by slot,
 * by name or by index in ascending slot order, and the intensity label tables are chosen by device
 * type and firmware.
 */
package de.talvatia.quantiflash.model;

import de.talvatia.application.UpdateType;
import de.talvatia.hid.InReport;
import de.talvatia.hid.OutReport;
import de.talvatia.model.AbstractData;
import de.talvatia.model.StatusStruct;
import de.talvatia.model.VersionNumber;
import de.talvatia.quantiflash.Application;
import de.talvatia.quantiflash.hid.GetSetParameter;
import de.talvatia.quantiflash.hid.ParamInReport;
import de.talvatia.quantiflash.hid.ReadShapeDataInReport;
import de.talvatia.quantiflash.hid.ReadShapeMetaInReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;

public class AppData extends AbstractData {
	
	public final DeviceData device;
	public final ArrayList<PulseSettings> profilePulseSettings = new ArrayList<PulseSettings>();
	/**
	 * Keyed by slot number; only shapes whose data is complete are stored here.
	 */
	public Hashtable<Byte,PulseShape> pulseShapes = new Hashtable<Byte,PulseShape>();
	/**
	 * Stays -1 until the first shape completes, then only grows to the highest completed slot.
	 */
	public byte maxPulseShapeSlot = -1;
	/**
	 * Indexed directly by slot, so only slots 0 to 99 fit; any other slot, including a negative
	 * byte, throws ArrayIndexOutOfBoundsException.
	 */
	public PulseShape[] tmpPulseShapes = new PulseShape[100];
	public final SimpleBooleanProperty busySoftware = new SimpleBooleanProperty(false);
	public final SimpleBooleanProperty intensityDependenciesUpdate = new SimpleBooleanProperty(false);
	public final SimpleBooleanProperty calibrationProcessing = new SimpleBooleanProperty(false);

	private final String intensitiesLinearQF2Old[] = new String[] {
			"OFF", "2.62e-05", "5.23e-05", "1.65e-04", "5.23e-04", "1.65e-03",
			"5.23e-03", "1.65e-02", "5.23e-02", "1.65e-01", "5.23e-01", "1.65" };
	private final String intensitiesLog96dB[] = new String[] {
			"OFF", "-96.0", "-90.0", "-80.0", "-70.0", "-60.0",
			"-50.0", "-40.0", "-30.0", "-20.0", "-10.0", "0.0" };
	/**
	 * Each entry matches the entry at the same index of intensitiesLog48dB as 10^(dB/10), e.g. -48
	 * dB gives 1.585e-05 and -5 dB gives 3.162e-01.
	 */
	private final String intensitiesLinearQFNew[] = new String[] {
			"OFF", "1.585e-05", "3.162e-05", "1.000e-04", "3.162e-04", "1.000e-03",
			"3.162e-03", "1.000e-02", "3.162e-02", "1.000e-01", "3.162e-01", "1.000" };
	private final String intensitiesLog48dB[] = new String[] {
			"OFF", "-48.0", "-45.0", "-40.0", "-35.0", "-30.0",
			"-25.0", "-20.0", "-15.0", "-10.0", "-5.0", "0.0" };
	/**
	 * Eight labels against twelve in the other tables; each matches intensitiesLogMcBD at the same
	 * index, e.g. -30 dB gives 1.000e-03.
	 */
	private final String intensitiesLinearMcBD[] = new String[] {
			"OFF", "1.000e-03", "3.162e-03", "1.000e-02", "3.162e-02", "1.000e-01", "3.162e-01", "1.000" };
	private final String intensitiesLogMcBD[] = new String[] {
			"OFF", "-30.0", "-25.0", "-20.0", "-15.0", "-10.0", "-5.0", "0.0" };
	

	public AppData() {
		super();
		device = new DeviceData();
		// Profile 0 gets settings up front and is made active, so getPulseSettings(0) needs no
		// growth.
		profilePulseSettings.add(new PulseSettings());
		device.activeProfile.set(0);
	}
	
	public boolean validateDeviceInfo() {
		return device.validateDeviceInfo();
	}
	
	public List<Capability> checkCapabilities() {
		device.checkCapabilities();
		return device.capabilities.get();
	}

	public boolean isInterfaceBusy() {
		return busySoftware.get() ||
				intensityDependenciesUpdate.get() ||
				calibrationProcessing.get() ||
				device.statusFields.get().busy;
	}
	
	/* Convenience functions */
	public boolean isActiveProfile() {
		// The negative test runs before the shift. Active profile 2 needs bit value 4 in
		// availableProfiles: with 0b0101 it is true, while profile 1 gives false.
		return device.activeProfile.get() >= 0
				&& (device.availableProfiles.get() & (1 << device.activeProfile.get())) != 0;
	}
	
	public PulseSettings getPulseSettings(int profileIdx) {
		// Grows the list with default settings up to the index, so asking for 3 on a one-entry
		// list adds three entries; a negative index still throws.
		while (profilePulseSettings.size() < profileIdx+1) {
			profilePulseSettings.add(new PulseSettings());
		}
		return profilePulseSettings.get(profileIdx);
	}
	
	public PulseSettings getActivePulseSettings() {
		if (isActiveProfile()) {
			return getPulseSettings(device.activeProfile.get());
		}
		return null;
	}


	/* Convenience functions for DeviceData */
	public boolean isActiveChannel() {
		return device.isActiveChannel();
	}
	
	public boolean isAvailableChannel(int channel) {
		return device.isAvailableChannel(channel);
	}
	
	public boolean isEnabledChannel(int channel) {
		return device.isEnabledChannel(channel);
	}
	
	public ChannelSettings getChannelSettings(int channel) {
		return device.getChannelSettings(channel);
	}
	
	public ChannelSettings getActiveChannelSettings() {
		return device.getActiveChannelSettings();
	}
	
	public boolean isActiveColorCalibration() {
		return device.isActiveColorCalibration();
	}
	
	public ColorCalibration getColorCalibration(int index) {
		return device.getColorCalibration(index);
	}
	
	public ColorCalibration getActiveColorCalibration() {
		return device.getActiveColorCalibration();
	}
	
	@Override
	public UpdateType updateFromHIDInReport(InReport inReport) {
		// Requires an active profile, because the active pulse settings are dereferenced here
		// before any report type is checked.
		UpdateType updateType = device.updateFromHIDInReport(inReport,
				getActivePulseSettings().ledControl.get());
		/* ParamInReport */
		if (inReport instanceof ParamInReport) {
			ParamInReport paramInReport = (ParamInReport) inReport;
			GetSetParameter key = paramInReport.getKey();
			paramInReport.getSubkey1();
			paramInReport.getSubkey2();
			if (key != null) {
				getActivePulseSettings().updateFromHIDInReport(inReport);
			}
		}
		/* ShapeMetaInReport */
		if (inReport instanceof ReadShapeMetaInReport) {
			ReadShapeMetaInReport shapeMetaInReport = (ReadShapeMetaInReport) inReport;
			// Only 1 to 4096 points open a pending shape, which replaces any pending one for that
			// slot. Any other count, including 0, drops the finished shape for that slot and
			// leaves the pending entry as it is.
			if (shapeMetaInReport.numberOfPoints > 0 && shapeMetaInReport.numberOfPoints <= 4096) {
				tmpPulseShapes[shapeMetaInReport.slot] = new PulseShape();
				tmpPulseShapes[shapeMetaInReport.slot].updateFromHIDInReport(inReport);
			} else {
				if (pulseShapes.containsKey(shapeMetaInReport.slot)) {
					pulseShapes.remove(shapeMetaInReport.slot);
				}
			}
		}
		/* ShapeDataInReport */
		if (inReport instanceof ReadShapeDataInReport) {
			ReadShapeDataInReport shapeDataInReport = (ReadShapeDataInReport) inReport;
			// Data for a slot with no pending meta is ignored.
			if (tmpPulseShapes[shapeDataInReport.slot] != null) {
				tmpPulseShapes[shapeDataInReport.slot].updateFromHIDInReport(inReport);
				if (tmpPulseShapes[shapeDataInReport.slot].isComplete()) {
					// A completed shape replaces the stored one for its slot, and its pending
					// entry is cleared so later data for that slot is ignored until new meta
					// arrives.
					pulseShapes.put(shapeDataInReport.slot, tmpPulseShapes[shapeDataInReport.slot]);
					if (shapeDataInReport.slot > maxPulseShapeSlot) {
						maxPulseShapeSlot = shapeDataInReport.slot;
					}
					tmpPulseShapes[shapeDataInReport.slot] = null;
				}
			}
		}
		return updateType;
	}
	
	@Override
	public OutReport[] createHIDOutReports() {
		return null;
	}
	
	public boolean loadPulseShapesCompleted() {
		// Pending entries with zero or fewer points do not count as still loading.
		for (int i=0; i<tmpPulseShapes.length; i++) {
			if (tmpPulseShapes[i] != null) {
				// At least one shape is still loading
				if (tmpPulseShapes[i].numberOfPoints > 0) {
					return false;
				}
			}
		}
		return true;
	}
	
	public Integer getPulseShapeIdxBySlot(byte shapeSlot) {
		// The index is the position in ascending slot order: with slots {2, 5, 9}, slot 5 gives 1
		// and slot 4 gives null. Byte sorting is signed, so negative slots come first.
		ArrayList<Byte> sortedPulseShapeSlots = new ArrayList<Byte>(pulseShapes.keySet());
		Collections.sort(sortedPulseShapeSlots);
		if (sortedPulseShapeSlots.contains(shapeSlot)) {
			return sortedPulseShapeSlots.indexOf(shapeSlot);
		}
		return null;
	}
	
	public Byte getPulseShapeSlotByIdx(int profileShapeIdx) {
		ArrayList<Byte> sortedPulseShapeSlots = new ArrayList<Byte>(pulseShapes.keySet());
		Collections.sort(sortedPulseShapeSlots);
		// The inverse of getPulseShapeIdxBySlot: with slots {2, 5, 9}, index 2 gives 9, while
		// index 3 or -1 gives null.
		if (profileShapeIdx >= 0 && sortedPulseShapeSlots.size() > profileShapeIdx) {
			return sortedPulseShapeSlots.get(profileShapeIdx);
		}
		return null;
	}
	
	public PulseShape getPulseShapeByIdx(int profileShapeIdx) {
		// An out-of-range index yields a null slot, which gives null.
		Byte shapeSlot = getPulseShapeSlotByIdx(profileShapeIdx);
		if (shapeSlot == null) {
			return null;
		}
		return pulseShapes.get(shapeSlot);
	}
	
	public PulseShape getPulseShapeBySlot(byte shapeSlot) {
		return pulseShapes.get(shapeSlot);
	}
	
	public PulseShape getPulseShapeByName(String name) {
		// Compares names ignoring case; if several shapes match, which one is returned follows the
		// Hashtable's unordered iteration.
		for (PulseShape shape : pulseShapes.values()) {
			if (shape.name.equalsIgnoreCase(name)) {
				return shape;
			}
		}
		return null;
	}
	
	public String getActivePulseShapeName() {
		PulseSettings activeSettings = getActivePulseSettings();
		if (activeSettings == null) {
			return null;
		}
		int activePulseShape = activeSettings.activePulseShape.get();
		// activePulseShape is used as a slot key, not as the sorted index the ...ByIdx methods
		// use. -1 gives "service", and any other negative value or an unknown slot gives null.
		if (activePulseShape >= 0
				&& pulseShapes.containsKey((byte) activePulseShape)) {
			return pulseShapes.get((byte) activePulseShape).name;
		} else if (activePulseShape == -1) {
			return "service";
		}
		return null;
	}
	
	public String[] getIntensitiesLinear() {
		// A disconnected device gets an empty array. An MC_BD device gets its table whatever its
		// firmware; otherwise firmware at least FW_V2_1 picks the new table.
		if (device.connected.get()) {
			if (device.isMC_BD()) {
				return intensitiesLinearMcBD;
			} else if (device.firmware.get().leastwise(Application.FW_V2_1)) {
				return intensitiesLinearQFNew;
			} else {
				return intensitiesLinearQF2Old;
			}
		}
		return new String[0];
	}

	public String[] getIntensitiesLog() {
		if (device.connected.get()) {
			if (device.isMC_BD()) {
				return intensitiesLogMcBD;
			} else if (device.firmware.get().leastwise(Application.FW_V2_4)) {
				return intensitiesLog48dB;
			} else {
				return intensitiesLog96dB;
			}
		}
		return new String[0];
	}


}
