package de.talvatia.model;

import de.talvatia.common.INumberedEnumeration;

/**
 * An enumeration of capabilities for generic processing.
 */
public interface ICapability extends INumberedEnumeration {
}
