/*
 * Names five kinds of update as UpdateType values: connect, disconnect, data, state and feature.
 */
package de.talvatia.quantiflash;

import de.talvatia.application.UpdateType;

public enum QuantiFlashUpdateType implements UpdateType {
	CONNECT,
	DISCONNECT,
	DATA,
	STATE,
	FEATURE,
}
