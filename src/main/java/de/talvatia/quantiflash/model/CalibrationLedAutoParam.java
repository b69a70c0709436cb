/*
 * Holds the parameters of an automatic LED calibration as JavaFX properties. Each starts at a
 * sentinel until set: NaN for the float values and -1 for the digit limits and maximum voltage.
 */
package de.talvatia.quantiflash.model;

import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleIntegerProperty;

public class CalibrationLedAutoParam {
	/**
	 * Marked deprecated, but it still starts at NaN like the other float fields.
	 */
	@Deprecated
	public final SimpleFloatProperty slope = new SimpleFloatProperty(Float.NaN);
	public final SimpleIntegerProperty maxDigit = new SimpleIntegerProperty(-1);
	public final SimpleFloatProperty maxVoltage = new SimpleFloatProperty(-1);
	public final SimpleIntegerProperty minDigit = new SimpleIntegerProperty(-1);
	public final SimpleFloatProperty a0 = new SimpleFloatProperty(Float.NaN);
	public final SimpleFloatProperty a1 = new SimpleFloatProperty(Float.NaN);
	public final SimpleFloatProperty a2 = new SimpleFloatProperty(Float.NaN);
}
