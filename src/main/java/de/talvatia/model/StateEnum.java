package de.talvatia.model;

/**
 * Defines all internal USB states and HID in and out reports.
 */
public enum StateEnum {
    /**
     * Normal Run State
     */
    RUN,
    /**
     * reserved
     */
    NOINIT,
    /**
     * reserved
     */
    STANDBY,
    /**
     * reserved
     */
    ERROR,
    /**
     * reserved
     */
    SAVE,
    /**
     * reserved
     */
    SERVICE,
    /**
     * reserved
     */
    RESET,
    /**
     * reserved
     */
    SETUP
}
