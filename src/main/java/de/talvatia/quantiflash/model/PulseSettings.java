/*
 * Holds pulse parameters as JavaFX properties and updates them from parameter reports, either read
 * or set responses, which carry a key, subkeys, an int value and a float value. Each key selects
 * one property and which of the two values it uses. MIN_PARAM and MAX_PARAM instead use the subkey
 * to pick the parameter whose bounds change. Most applied changes call updateLastMillisec. No out
 * reports are built, and both methods return null.
 */
package de.talvatia.quantiflash.model;

import de.talvatia.application.UpdateType;
import de.talvatia.hid.InReport;
import de.talvatia.hid.OutReport;
import de.talvatia.model.AbstractData;
import de.talvatia.model.MinMaxFloatProperty;
import de.talvatia.model.MinMaxIntegerProperty;
import de.talvatia.quantiflash.hid.GetParamInReport;
import de.talvatia.quantiflash.hid.GetSetParameter;
import de.talvatia.quantiflash.hid.SetParamInReport;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;

public class PulseSettings extends AbstractData {
	//pulse parameters
	public final MinMaxFloatProperty pulseIntensityLinear = new MinMaxFloatProperty(0.0f, 0.0f, 1.0f, 0.0f, 1.0f);
	public final MinMaxFloatProperty pulseIntensityLog = new MinMaxFloatProperty(0.0f, -96.0f, 0.0f, -96.0f, 0.0f);
	public final MinMaxIntegerProperty countRate = new MinMaxIntegerProperty(0, 5, 50000, 5, 50000);
	public final MinMaxIntegerProperty pulseDuration = new MinMaxIntegerProperty(0, 1000, 99999, 1000, 10000);
	
	public final SimpleIntegerProperty activePulseShape = new SimpleIntegerProperty(0);
	public final SimpleIntegerProperty triggerIntensity = new SimpleIntegerProperty(0);
	public final SimpleIntegerProperty triggerOffset = new SimpleIntegerProperty(0);
	//option defaults
	public final SimpleObjectProperty<LEDControl> ledControl = new SimpleObjectProperty<LEDControl>(LEDControl.AUTOMATIC);
	public final SimpleBooleanProperty pulseIntensityModeLinear = new SimpleBooleanProperty(false);

	@Override
	public OutReport[] createHIDOutReports() {
		return null;
	}

	@Override
	public UpdateType updateFromHIDInReport(InReport input) {
		GetSetParameter key = null;
		int subKey = 0;
		int subKey1 = 0;
		int subKey2 = 0;
		byte subKey3 = 0;
		byte subKey4 = 0;
		int valueInt = 0;
		float valueFloat = 0f;

		// Both report types expose the same getters; any other input leaves key null and changes
		// nothing.
		if (input instanceof GetParamInReport) {
			GetParamInReport inputCasted = (GetParamInReport)input;
			key = inputCasted.getKey();
			subKey = inputCasted.getSubKey();
			subKey1 = inputCasted.getSubkey1();
			subKey2 = inputCasted.getSubkey2();
			subKey3 = inputCasted.getSubkey3();
			subKey4 = inputCasted.getSubkey4();
			valueInt = inputCasted.getValueInt();
			valueFloat = inputCasted.getValueFloat();
		} else if (input instanceof SetParamInReport) {
			SetParamInReport inputCasted = (SetParamInReport)input;
			key = inputCasted.getKey();
			subKey = inputCasted.getSubKey();
			subKey1 = inputCasted.getSubkey1();
			subKey2 = inputCasted.getSubkey2();
			subKey3 = inputCasted.getSubkey3();
			subKey4 = inputCasted.getSubkey4();
			valueInt = inputCasted.getValueInt();
			valueFloat = inputCasted.getValueFloat();
		}
		
		short subKey34 = (short)((short)subKey4 << 8 | (short)subKey3);
		if (key != null) {
			switch (key) {
				case PULSE_INTENSITY_LINEAR :
					// Linear intensity is taken only under AUTOMATIC, the starting mode; under
					// MANUALLY the report is dropped.
					switch (ledControl.get()) {
						case AUTOMATIC:
							pulseIntensityLinear.set(valueFloat);
							updateLastMillisec();
							break;
						default:
					}
					break;
				case PULSE_INTENSITY_LOG :
					switch (ledControl.get()) {
						case AUTOMATIC:
							// Accepts negative infinity or values from -96 to 0 inclusive; NaN
							// fails both tests, and a value such as -100 or 0.5 is ignored.
							if ((valueFloat == Float.NEGATIVE_INFINITY) || ((valueFloat <= 0f) && (valueFloat >= -96f))) {
								pulseIntensityLog.set(valueFloat);
								updateLastMillisec();
							}
							break;
						default:
					}
					break;
				case COUNT_RATE :
					countRate.set(valueInt);
					updateLastMillisec();
					break;
				case PULSE_DURATION :
					pulseDuration.set(valueInt);
					updateLastMillisec();
					break;
				case MAX_AUTO_INTENSITY_LINEAR :
					// Sets the valid maximum directly, in any LED control mode, with no bound
					// against the property's own maximum.
					pulseIntensityLinear.setValidMax(valueFloat);
					updateLastMillisec();
					break;
				case MAX_POSSIBLE_REPETITION :
					// Caps the reported repetition at the property's maximum, so a report above
					// getMax() sets the valid maximum to getMax() instead.
					countRate.setValidMax(Math.min(valueInt, countRate.getMax()));
					updateLastMillisec();
					break;
				case MAX_POSSIBLE_DURATION :
					pulseDuration.setValidMax(Math.min(valueInt, pulseDuration.getMax()));
					updateLastMillisec();
					break;
				case ACTIVE_PULSE_SHAPE:
					activePulseShape.set(valueInt);
					updateLastMillisec();
					break;
				case TRIGGER_INTENSITY:
					triggerIntensity.set(valueInt);
					updateLastMillisec();
					break;
				case TRIGGER_OFFSET:
					triggerOffset.set(valueInt);
					updateLastMillisec();
					break;
				case LED_CONTROL:
					// Index 0 selects AUTOMATIC and 1 selects MANUALLY; other values are ignored.
					if ((valueInt >= 0) && (valueInt < LEDControl.values().length)) {
						ledControl.set(LEDControl.values()[valueInt]);
						updateLastMillisec();
					}
					break;
				case MIN_PARAM:
				case MAX_PARAM:
					// For bound keys, the subkey names the parameter and the key tells whether its
					// minimum or its maximum is meant.
					GetSetParameter parameter = GetSetParameter.getEnum(subKey);
					switch (parameter) {
						case PULSE_INTENSITY_LINEAR:
							switch (ledControl.get()) {
								case AUTOMATIC:
									if (key.equals(GetSetParameter.MIN_PARAM)) {
										pulseIntensityLinear.setValidMin(valueFloat);
									} else if (key.equals(GetSetParameter.MAX_PARAM)) {
										pulseIntensityLinear.setValidMax(valueFloat);
									}
									updateLastMillisec();
									break;
								default:
							}
							break;
						case PULSE_INTENSITY_LOG:
							// Log bounds change in any LED control mode and without
							// updateLastMillisec.
							if (key.equals(GetSetParameter.MIN_PARAM)) {
								pulseIntensityLog.setValidMin(valueFloat);
							} else if (key.equals(GetSetParameter.MAX_PARAM)) {
								pulseIntensityLog.setValidMax(valueFloat);
							}
							break;
						case COUNT_RATE:
							if (key.equals(GetSetParameter.MIN_PARAM)) {
								// Moves the hard minimum, then raises the valid minimum to it if
								// it was below; with a new minimum of 10 and a valid minimum of 5,
								// both become 10.
								countRate.setMin(valueInt);
								if (countRate.getValidMin() < valueInt) {
									countRate.setValidMin(valueInt);
								}
							} else if (key.equals(GetSetParameter.MAX_PARAM)) {
								// Lowers the valid maximum to the new hard maximum when that is
								// smaller, which keeps it within range.
								countRate.setMax(valueInt);
								if (countRate.getValidMax() > valueInt) {
									countRate.setValidMax(valueInt);
								}
							}
							break;
						case PULSE_DURATION:
							if (key.equals(GetSetParameter.MIN_PARAM)) {
								// Same bound handling as COUNT_RATE, applied to the duration.
								pulseDuration.setMin(valueInt);
								if (pulseDuration.getValidMin() < valueInt) {
									pulseDuration.setValidMin(valueInt);
								}
							} else if (key.equals(GetSetParameter.MAX_PARAM)) {
								pulseDuration.setMax(valueInt);
								if (pulseDuration.getValidMax() > valueInt) {
									pulseDuration.setValidMax(valueInt);
								}
							}
							break;
					}
			}
		}
		return null;
	}
}
