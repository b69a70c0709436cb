/*
 * Abstract base for HID data types that stores only a timestamp, which updateLastMillisec sets to
 * the current system time in milliseconds.
 */
package de.talvatia.model;

public abstract class AbstractData implements IHIDData {
    // millisec of last update
    private long lastUpdateMillisec;

    public long getLastUpdateMillisec() {
        return lastUpdateMillisec;
    }

    public void updateLastMillisec() {
        this.lastUpdateMillisec = System.currentTimeMillis();
    }
}
