package de.talvatia.model;

/**
 * Enum for different application types
 */
public enum AppType {
    /**
     * The association of the application is unknown
     */
    UNKNOWN,
    /**
     * The bootloader application
     */
    BOOTLOADER,
    /**
     * The main application
     */
    APPLICATION,
    /**
     * The updater
     */
    UPDATER,
    /**
     * Common applications (bootloader and main application)
     */
    COMMON
}
