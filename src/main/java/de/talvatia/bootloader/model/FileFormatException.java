/*
 * Checked exception that Firmware's image-loading constructors catch and print.
 */
package de.talvatia.bootloader.model;

public class FileFormatException extends Exception {

    private static final long serialVersionUID = 1L;

}
