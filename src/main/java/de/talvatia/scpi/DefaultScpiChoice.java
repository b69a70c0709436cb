/*
 * Choice lists shared by generic commands: MIN/MAX bounds and ON/OFF switches.
 */
package de.talvatia.scpi;

public enum DefaultScpiChoice implements IScpiChoiceType {
	MIN_MAX(new String[] { "MIN", "MAX" }),
	ON_OFF(new String[] { "ON", "OFF" });

	public final String[] choices;

	DefaultScpiChoice(String[] choices) {
		this.choices = choices;
	}
}
