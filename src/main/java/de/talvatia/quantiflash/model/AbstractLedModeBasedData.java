/*
 * Maps LED modes to and from the integer values used in HID parameters and sub-keys, based on the
 * protocol version and LED count fixed at construction. The list of offered modes and the
 * translate mode are each worked out on first use and cached. All four translate methods pass that
 * cached mode to LEDMode, so one device always uses one mapping.
 */
package de.talvatia.quantiflash.model;

import de.talvatia.model.AbstractData;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractLedModeBasedData extends AbstractData {

	public final int protocolVersion;
	public final int ledQuantity;
	private LEDMode.TranslateMode ledHIDTranslateMode = null;
	private List<LEDMode> availableLEDModes = null;

	protected AbstractLedModeBasedData(int protocolVersion, int ledQuantity) {
		this.protocolVersion = protocolVersion;
		this.ledQuantity = ledQuantity;
	}

	/**
	 * Two LEDs give [DARK, BRIGHT]; three or more give [DARK, MEDIUM, BRIGHT]. The same cached
	 * list object is returned on every call.
	 */
	public List<LEDMode> getAvailableLEDModes() {
		if (availableLEDModes == null) {
			availableLEDModes = new ArrayList<>();
			availableLEDModes.add(LEDMode.DARK);
			if (ledQuantity > 2) {
				availableLEDModes.add(LEDMode.MEDIUM);
			}
			availableLEDModes.add(LEDMode.BRIGHT);
		}
		return availableLEDModes;
	}

	public LEDMode.TranslateMode getLedHIDTranslateMode() {
		if (ledHIDTranslateMode == null) {
			// Protocol 1 or lower always uses DARK2BRIGHT_3STEPS whatever the LED count. Above
			// that, only counts 2 and 3 pick a mode; any other count leaves the field null, so the
			// check runs again on each call and null is returned.
			if (protocolVersion > 1) {
				if (ledQuantity == 2) {
					ledHIDTranslateMode = LEDMode.TranslateMode.BRIGHT2DARK_2STEPS;
				} else if (ledQuantity == 3) {
					ledHIDTranslateMode = LEDMode.TranslateMode.BRIGHT2DARK_3STEPS;
				}
			} else {
				ledHIDTranslateMode = LEDMode.TranslateMode.DARK2BRIGHT_3STEPS;
			}
		}
		return ledHIDTranslateMode;
	}

	/**
	 * The same LEDMode may map to different integers per translate mode, so callers must go
	 * through these methods instead of fixed values.
	 */
	public int translateHIDParamLedMode(LEDMode ledValue) {
		return ledValue.getParamIntValue(getLedHIDTranslateMode());
	}

	public LEDMode translateHIDParamLedValue(int value) {
		return LEDMode.getParamModeOfIntValue(value, getLedHIDTranslateMode());
	}

	public int translateHIDSubKeyLedMode(LEDMode ledValue) {
		return ledValue.getSubKeyIntValue(getLedHIDTranslateMode());
	}

	public LEDMode translateHIDSubKeyLedValue(int value) {
		return LEDMode.getSubKeyModeOfIntValue(value, getLedHIDTranslateMode());
	}

}
