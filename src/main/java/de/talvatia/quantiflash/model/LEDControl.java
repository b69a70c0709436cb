/*
 * Two LED control modes; PulseSettings applies intensity reports only under AUTOMATIC.
 */
package de.talvatia.quantiflash.model;

public enum LEDControl {
	AUTOMATIC,
	MANUALLY;
}
