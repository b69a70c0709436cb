/*
 * An event code, its text, and the reply string built from both.
 */
package de.talvatia.scpi;

public interface ISCPIEventType {
	public int getNumber();

	public String getDescription();

	public String getResultString();
}
