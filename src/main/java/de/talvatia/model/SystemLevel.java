package de.talvatia.model;

/**
 * Defines all internal system states.
 */
public enum SystemLevel {
    /**
     * Level for customer main usage, the high plain of control
     */
    USER,
    /**
     * Expert level for technicians.
     */
    EXPERT,
    /**
     * Service level for service technicians.
     */
    SERVICE,
    /**
     * Setup level for startup and configuration process
     */
    SETUP
}
