/*
 * Parameter kinds; only NUMERIC is parsed by ScpiParam.parseNumeric.
 */
package de.talvatia.scpi;

public enum ScpiDatatype {
	NUMERIC,
	FLOAT,
	INT,
	CHARS,
	TEXT,
	CHOICE
}
