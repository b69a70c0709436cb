/*
 * Declares an empty class with no fields or methods.
 */
package de.talvatia.script.thread;

public class ScriptOutputWriter {
}
