/*
 * Translates LED brightness modes to and from integers under one of three numbering schemes chosen
 * by TranslateMode. Subkey values use the scheme directly. Param values under DARK2BRIGHT_3STEPS
 * are shifted down by one. A null scheme, or a mode or integer that the scheme lacks, throws
 * UnsupportedOperationException.
 */
package de.talvatia.quantiflash.model;

public enum LEDMode {
	OFF,
	DARK,
	MEDIUM,
	BRIGHT;
	
	public enum TranslateMode {
		DARK2BRIGHT_3STEPS,
		BRIGHT2DARK_3STEPS,
		BRIGHT2DARK_2STEPS,
	}
	/**
	 * DARK2BRIGHT_3STEPS gives DARK 1, MEDIUM 2 and BRIGHT 3. BRIGHT2DARK_3STEPS reverses this as
	 * 4 minus the ordinal, from BRIGHT 1 to DARK 3. BRIGHT2DARK_2STEPS gives BRIGHT 1 and DARK 2
	 * and has no MEDIUM. OFF is 0 in every scheme.
	 */
	private int getIntValue(TranslateMode translationStrategy) {
		if (translationStrategy != null) {
			switch (translationStrategy) {
				case DARK2BRIGHT_3STEPS:
					// OFF falls through into the next case and so yields 0.
					if (!equals(OFF)) {return ordinal();}
				case BRIGHT2DARK_3STEPS:
					if (equals(OFF)) {
						return 0;
					} else {
						return 4 - ordinal() ;
					}
				case BRIGHT2DARK_2STEPS:
					switch (this) {
						case OFF:
							return 0;
						case BRIGHT:
							return 1;
						case DARK:
							return 2;
						default:
							throw new UnsupportedOperationException("Translation2v2 of LEDMode " + this.name() + " not possible");
					}
			}
		}
		throw new UnsupportedOperationException("Translation of LEDMode " + this.name() + " not possible");
	}
	public int getSubKeyIntValue(TranslateMode translationStrategy) {
		return getIntValue(translationStrategy);
	}
	public int getParamIntValue(TranslateMode translationStrategy) {
		if ((translationStrategy != null) && (translationStrategy.equals(TranslateMode.DARK2BRIGHT_3STEPS))) {
			// Shifts DARK2BRIGHT_3STEPS down so that DARK is 0 and BRIGHT is 2; OFF becomes -1.
			return getIntValue(translationStrategy) - 1;
		} else {
			return getIntValue(translationStrategy);
		}
	}

	private static LEDMode getModeOfIntValue(int intValue, TranslateMode translationStrategy) {
		if (translationStrategy != null) {
			switch (translationStrategy) {
				case DARK2BRIGHT_3STEPS:
					// Accepts only 1 to 3, so 0 is rejected here and no integer maps back to OFF
					// under this scheme.
					if ((intValue < 1) || (intValue >= LEDMode.values().length)) {
						throw new UnsupportedOperationException("Translation3v1 of LEDMode " + intValue + " not possible");
					} else {
						return LEDMode.values()[intValue];
					}
				case BRIGHT2DARK_3STEPS:
					if ((intValue > 0) && (intValue < LEDMode.values().length)) {
						return LEDMode.values()[4 - intValue];
					} else if (intValue == 0) {
						return OFF;
					} else {
						throw new UnsupportedOperationException("Translation3v2 of LEDMode " + intValue + " not possible");
					}
				case BRIGHT2DARK_2STEPS:
					switch (intValue) {
						case 0:
							return OFF;
						case 1:
							return BRIGHT;
						case 2:
							return DARK;
						default:
							throw new UnsupportedOperationException("Translation2v2 of LEDMode " + intValue + " not possible");
					}
			}
		}
		throw new UnsupportedOperationException("Translation of LEDMode " + intValue + " not possible");
	}
	public static LEDMode getSubKeyModeOfIntValue(int intValue, TranslateMode translationStrategy) {
		return getModeOfIntValue(intValue, translationStrategy);
	}
	public static LEDMode getParamModeOfIntValue(int intValue, TranslateMode translationStrategy) {
		if ((translationStrategy != null) && (translationStrategy.equals(TranslateMode.DARK2BRIGHT_3STEPS))) {
			// Undoes the shift: param 0 becomes 1, which is DARK.
			return getModeOfIntValue(intValue + 1, translationStrategy);
		} else {
			return getModeOfIntValue(intValue, translationStrategy);
		}
	}
	
	
	public static LEDMode[] activeValues() {
		return new LEDMode[]{DARK, MEDIUM, BRIGHT};
	}
}
