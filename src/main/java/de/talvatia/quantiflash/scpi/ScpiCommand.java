/*
 * Table of the commands and queries the device accepts. Each constant pairs a header pattern, kept
 * verbatim with its bracketed optional parts and '#' marks, with the parameters it takes and how
 * many of them must be given. Chained constructors turn every argument shape (a data type, a
 * choice list, one unit or several units) into a ScpiParam array and a required count. Those three
 * fields are the only state. Queries built with the boolean constructor carry one optional MIN/MAX
 * parameter.
 */
package de.talvatia.quantiflash.scpi;

import de.talvatia.scpi.DefaultScpiChoice;
import de.talvatia.scpi.IScpiChoiceType;
import de.talvatia.scpi.IScpiUnit;
import de.talvatia.scpi.ScpiBaseUnit;
import de.talvatia.scpi.ScpiDatatype;
import de.talvatia.scpi.ScpiParam;

public enum ScpiCommand {
	IDN("*IDN?"),
	STB("*STB?"),
	ESR("*ESR?"),

	SYST_VERS("SYSTem:VERSion?"),
	SYST_ERR("SYSTem:ERRor[:NEXT]?"),

	CONT_MODE("CONTrol:MODE", QuantiflashScpiChoice.CONT_MODE),
	CONT_MODE_Q("CONTrol:MODE?"),

	/**
	 * One parameter that accepts a number ending in any of the three unit suffixes; requiredParams
	 * is 1.
	 */
	POWER_LEV("[SOURce]:POWer[:LEVel][:AMPLitude]", new ScpiParam(new ScpiBaseUnit[] { ScpiBaseUnit.DB, ScpiBaseUnit.PPM, ScpiBaseUnit.PCT })),
	/**
	 * params has length 1 but requiredParams is 0, so the query may be sent with or without
	 * MIN/MAX.
	 */
	POWER_LEV_Q("[SOURce]:POWer[:LEVel][:AMPLitude]?", DefaultScpiChoice.MIN_MAX, false),

	PULSE_SHAPE("[SOURce]:PULSe:SHAPe", ScpiDatatype.TEXT),
	PULSE_SHAPE_Q("[SOURce]:PULSe:SHAPe?"),

	PULSE_WIDTH("[SOURce]:PULSe:WIDTh", ScpiBaseUnit.SECOND),
	PULSE_WIDTH_Q("[SOURce]:PULSe:WIDTh?", DefaultScpiChoice.MIN_MAX, false),

	OUT_NAME_Q("OUTPut#:NAME?"),

	OUT_DIGIT("OUTPut#:DIGit", ScpiDatatype.INT),
	OUT_DIGIT_Q("OUTPut#:DIGit?", DefaultScpiChoice.MIN_MAX, false),

	OUT_STATE("OUTPut#:STATe", DefaultScpiChoice.ON_OFF),
	OUT_STATE_Q("OUTPut#:STATe?"),

	OUT_BANK("OUTPut#:BANK", ScpiDatatype.INT),
	OUT_BANK_Q("OUTPut#:BANK?", DefaultScpiChoice.MIN_MAX, false),
	OUT_BANK_NAME_Q("OUTPut#:BANK:NAME?"),

	OUT_SCALE("OUTPut#:SCALe", ScpiDatatype.NUMERIC),
	OUT_SCALE_Q("OUTPut#:SCALe?"),

	TRIG_SRC("TRIGger:SOURce", QuantiflashScpiChoice.TRIG_SRC),
	TRIG_SRC_Q("TRIGger:SOURce?"),

	TRIG_FREQ("TRIGger:TIMer:FREQuency", ScpiBaseUnit.HERTZ),
	TRIG_FREQ_Q("TRIGger:TIMer:FREQuency?", DefaultScpiChoice.MIN_MAX, false),

	TRIG_PERIOD("TRIGger:TIMer[:PERiod]", ScpiBaseUnit.SECOND),
	TRIG_PERIOD_Q("TRIGger:TIMer[:PERiod]?", DefaultScpiChoice.MIN_MAX, false),

	SYSTEM_PROGRESS_Q("SYSTem:PROGress?"),
	SYSTEM_RESULT_Q("SYSTem:RESult?"),

	TEST_CHANNEL_INIT("TEST:OUTPut#:INITiate"),
	TEST_CHANNEL_ABORT("TEST:OUTPut#:ABORt"),
	TEST_CHANNEL_RESULT_Q("TEST:OUTPut#:RESult?"),
	TEST_CHANNEL_RESULT_APPLY("TEST:OUTPut#:RESult:APPLy"),
	TEST_CHANNEL_BANK_RESULT_Q("TEST:OUTPut#:BANK#:RESult?");

	final String pattern;
	final ScpiParam[] params;
	/**
	 * Equals params.length, except for queries built with queryAlwaysWithParam false, where it is
	 * 0.
	 */
	final int requiredParams;

	/**
	 * Parameterless commands keep params null, not an empty array, and require 0.
	 */
	ScpiCommand(String pattern) {
		this(pattern, null, 0);
	}

	ScpiCommand(String pattern, ScpiParam param) {
		this(pattern, new ScpiParam[] { param });
	}

	/**
	 * true makes the single parameter mandatory (1) and false optional (0); every constant here
	 * passes false.
	 */
	ScpiCommand(String pattern, ScpiParam param, boolean queryAlwaysWithParam) {
		this(pattern, new ScpiParam[] { param }, queryAlwaysWithParam ? 1 : 0);
	}

	/**
	 * All given params become required; params must not be null here, because its length is read.
	 */
	ScpiCommand(String pattern, ScpiParam[] params) {
		this(pattern, params, params.length);
	}

	ScpiCommand(String pattern, ScpiParam[] params, int requiredParams) {
		this.pattern = pattern;
		this.params = params;
		this.requiredParams = requiredParams;
	}

	ScpiCommand(String pattern, ScpiDatatype datatype) {
		this(pattern, new ScpiParam(datatype));
	}

	ScpiCommand(String pattern, IScpiChoiceType choice) {
		this(pattern, new ScpiParam(choice));
	}

	ScpiCommand(String pattern, IScpiChoiceType choice, boolean queryAlwaysWithParam) {
		this(pattern, new ScpiParam(choice), queryAlwaysWithParam);
	}

	ScpiCommand(String pattern, IScpiUnit unit) {
		this(pattern, new ScpiParam(unit));
	}
}
