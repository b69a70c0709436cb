/*
 * Holds the state read from a connected device as public JavaFX properties that other code can
 * read, set and bind directly. Identity, version and hardware fields start at zero, empty or
 * freshly constructed objects, and connected starts false, so a model exists before any device
 * data arrives. getUniqueIdsString turns the unique ID list into one short hex string for display.
 */
package de.talvatia.quantiflash.model;

import de.talvatia.model.AbstractData;
import de.talvatia.model.StatusStruct;
import de.talvatia.model.VersionNumber;

import java.util.ArrayList;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public abstract class AbstractDeviceData extends AbstractData {

	/** Properties with real Setter/Getter Properties
	 * Use Fx-Model in easiest way **/
	public final SimpleIntegerProperty vendorId = new SimpleIntegerProperty(0);
	public final SimpleIntegerProperty productId = new SimpleIntegerProperty(0);
	public final SimpleIntegerProperty protocolVersion = new SimpleIntegerProperty();
	public final SimpleStringProperty name = new SimpleStringProperty();
	public final SimpleBooleanProperty connected = new SimpleBooleanProperty(false);
	public final SimpleStringProperty serial = new SimpleStringProperty("");
	/**
	 * Each object property starts with its own new instance, so get() never yields null until
	 * something sets null.
	 */
	public final SimpleObjectProperty<StatusStruct> statusFields = new SimpleObjectProperty<StatusStruct>(new StatusStruct());
	public final SimpleObjectProperty<VersionNumber> firmware = new SimpleObjectProperty<VersionNumber>(new VersionNumber());
	public final SimpleObjectProperty<VersionNumber> hardware = new SimpleObjectProperty<VersionNumber>(new VersionNumber());
	public final SimpleIntegerProperty serialNumber = new SimpleIntegerProperty(0);
	public final SimpleIntegerProperty activeChannel = new SimpleIntegerProperty(0);
	public final SimpleObjectProperty<VersionNumber> mainboard = new SimpleObjectProperty<VersionNumber>(new VersionNumber());
	public final SimpleObjectProperty<VersionNumber> frontpanel = new SimpleObjectProperty<VersionNumber>(new VersionNumber());
	public final SimpleObjectProperty<VersionNumber> ledcard = new SimpleObjectProperty<VersionNumber>(new VersionNumber());
	public final SimpleObjectProperty<HardwareConfiguration> hardwareConfiguration = new SimpleObjectProperty<HardwareConfiguration>(new HardwareConfiguration());
	public final SimpleIntegerProperty batteryCapacity = new SimpleIntegerProperty(0);
	public final SimpleIntegerProperty batteryResistance = new SimpleIntegerProperty(0);
	public final SimpleIntegerProperty batteryEOC = new SimpleIntegerProperty(0);
	public final SimpleIntegerProperty batteryRsense = new SimpleIntegerProperty(0);
	/**
	 * Starts at -1, unlike the zero defaults of the other integer properties, which in two's
	 * complement means every bit is set.
	 */
	public final SimpleIntegerProperty deviceFlags = new SimpleIntegerProperty(-1);
	/* CPU-Info */
	public final SimpleIntegerProperty cpuId = new SimpleIntegerProperty(0);
	public final SimpleIntegerProperty cpuSignature = new SimpleIntegerProperty(0);
	public final SimpleIntegerProperty cpuRevision = new SimpleIntegerProperty(0);
	public final SimpleIntegerProperty cpuFlashSize = new SimpleIntegerProperty(0);
	/**
	 * Created with capacity 4 but empty; entries appear only when other code adds them, and
	 * getUniqueIdsString reads at most the first three.
	 */
	public final SimpleObjectProperty<ArrayList<Integer>> uiniqueIds = new SimpleObjectProperty<ArrayList<Integer>>(new ArrayList<Integer>(4));

	public AbstractDeviceData() {
		super();
	}
	
	/**
	 * With IDs [0x1A, 0x2B, 0x3C, 0x4D] the result is "0x1a 2b 3c": only the first gets the "0x"
	 * prefix, hex is lower case and unpadded, a fourth entry is ignored, and an empty list gives
	 * "".
	 */
	public String getUniqueIdsString() {
		String result = "";
		if (uiniqueIds.get().size()>0) {
			result+="0x"+Integer.toHexString(uiniqueIds.get().get(0));
		}
		if (uiniqueIds.get().size()>1) {
			result+=" "+Integer.toHexString(uiniqueIds.get().get(1));
		}
		if (uiniqueIds.get().size()>2) {
			result+=" "+Integer.toHexString(uiniqueIds.get().get(2));
		}
		return result;
	}

}
