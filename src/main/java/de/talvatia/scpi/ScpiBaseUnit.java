/*
 * Base units whose patterns are matched against value suffixes without regard to case, so "10 HZ"
 * parses as Hz.
 */
package de.talvatia.scpi;

public enum ScpiBaseUnit implements IScpiUnit {
	SECOND("s"),
	HERTZ("Hz"),
	DB("dB"),
	PPM("PPM"),
	PCT("PCT");

	private final String pattern;

	ScpiBaseUnit(String pattern) {
		this.pattern = pattern;
	}

	@Override
	public String getPattern() {
		return pattern;
	}
}
