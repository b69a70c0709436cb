/*
 * Device-specific keyword lists for choice parameters in ScpiCommand, spelled in the same
 * mixed-case style as the command patterns.
 */
package de.talvatia.quantiflash.scpi;

import de.talvatia.scpi.IScpiChoiceType;

public enum QuantiflashScpiChoice implements IScpiChoiceType {
	CONT_MODE(new String[] { "AUTO", "MANually" }),
	OUT_BANK_NAME(new String[] { "OFF", "DARK", "MEDium", "BRIGht" }),
	TRIG_SRC(new String[] { "TIMer", "EXTernal" });

	final String[] choices;

	QuantiflashScpiChoice(String[] choices) {
		this.choices = choices;
	}
}
