/*
 * SI prefixes, each a letter with the factor that turns a prefixed value into base units; MILLI
 * turns 2.0 into 0.002.
 */
package de.talvatia.scpi;

public enum ScpiUnitPrefix {
	KILO("k", 1e3),
	MILLI("m", 1e-3),
	MICRO("u", 1e-6),
	NANO("n", 1e-9);

	private final String pattern;
	private final double scale;


	ScpiUnitPrefix(String pattern, double scale) {
		this.pattern = pattern;
		this.scale = scale;
	}

	public String getPattern() {
		return pattern;
	}

	public double getScale() {
		return scale;
	}
}
