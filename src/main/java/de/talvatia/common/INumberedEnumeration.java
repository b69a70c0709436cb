package de.talvatia.common;

/**
 * Enumeration whose members carry an explicit numeric value.
 */
public interface INumberedEnumeration {
    /**
     * Returns the explicit numeric value carried by this member.
     */
    public int getNumVal();
}
