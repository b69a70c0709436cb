/*
 * Empty marker interface for the update kinds passed to UpdateListener.
 */
package de.talvatia.application;

public interface UpdateType {
}
