/*
 * Describes one command parameter as a data type plus either a choice list or accepted units. The
 * unit constructors make it NUMERIC, the choice constructor makes it CHOICE.
 */
package de.talvatia.scpi;

public class ScpiParam {
	private final ScpiDatatype dataType;
	private final IScpiChoiceType choiceType;
	private final IScpiUnit[] units;

	public ScpiParam(ScpiDatatype dataType) {
		this.dataType = dataType;
		this.choiceType = null;
		this.units = null;
	}

	public ScpiParam(IScpiChoiceType choiceType) {
		this.dataType = ScpiDatatype.CHOICE;
		this.choiceType = choiceType;
		this.units = null;
	}

	public ScpiParam(IScpiUnit unit) {
		this(new IScpiUnit[] { unit });
	}

	public ScpiParam(IScpiUnit[] units) {
		this.dataType = ScpiDatatype.NUMERIC;
		this.choiceType = null;
		this.units = units;
	}

	/**
	 * Returns null for non-NUMERIC params and for text that fails to parse. Units are optional in
	 * the input, so a value with no suffix still parses as a bare number.
	 */
	public ScpiNumericValue parseNumeric(String valueString) {
		if (dataType.equals(ScpiDatatype.NUMERIC)) {
			try {
				return ScpiNumericValue.factory(valueString, units);
			} catch(NumberFormatException e) {
				return null;
			}
		}
		return null;
	}
}
