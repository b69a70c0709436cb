/*
 * A unit whose pattern is the suffix stripped from numeric parameter text.
 */
package de.talvatia.scpi;

public interface IScpiUnit {

	public String getPattern();
}
