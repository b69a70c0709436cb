/*
 * Parses numeric parameter text with an optional unit and SI prefix into the number as written and
 * its value in base units.
 */
package de.talvatia.scpi;

public class ScpiNumericValue {
	public final IScpiUnit unit;
	public final ScpiUnitPrefix unitPrefix;
	public final Double baseValue;
	public final Double prefixedValue;
	public final String valueString;

	public ScpiNumericValue(String valueString, IScpiUnit unit) throws NumberFormatException {
		this.valueString = valueString;
		this.unit = unit;

		ScpiUnitPrefix unitPrefix = null;
		// With HERTZ, "1 kHz" loses "Hz", then "k", and trims to "1", giving prefixedValue 1.0 and
		// baseValue 1000.0. Case is ignored, so "5 MS" with SECOND means 0.005.
		if (unit != null && valueString.toLowerCase().endsWith(unit.getPattern().toLowerCase())) {
			valueString = valueString.substring(0, valueString.length() - unit.getPattern().length());
			for (ScpiUnitPrefix prefix : ScpiUnitPrefix.values()) {
				if (valueString.toLowerCase().endsWith(prefix.getPattern().toLowerCase())) {
					unitPrefix = prefix;
					valueString = valueString.substring(0, valueString.length() - prefix.getPattern().length());
					break;
				}
			}
			valueString = valueString.trim();
		}
		this.unitPrefix = unitPrefix;
		// Throws NumberFormatException if leftover text remains, for example "5 V" when no unit
		// matched.
		this.prefixedValue = Double.parseDouble(valueString);

		if(unitPrefix != null) {
			this.baseValue = this.prefixedValue * unitPrefix.getScale();
		} else {
			this.baseValue = this.prefixedValue;
		}
	}

	/**
	 * Trims the text, then uses the first unit whose pattern ends it. If none matches, or units is
	 * null or empty, the text must be a bare number.
	 */
	public static ScpiNumericValue factory(String valueString, IScpiUnit[] units) {
		valueString = valueString.trim();

		if (units != null && units.length > 0) {
			for (IScpiUnit unit : units) {
				if(valueString.toLowerCase().endsWith(unit.getPattern().toLowerCase())) {
					return new ScpiNumericValue(valueString, unit);
				}
			}
		}

		return new ScpiNumericValue(valueString, null);
	}
}
