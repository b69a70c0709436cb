/*
 * JavaFX integer property that records, on every set, when it was last written and when its value
 * last differed. It also flags whether the new value lies inside inclusive valid bounds. min and
 * max are stored but never consulted. The defaults Integer.MIN_VALUE and Integer.MAX_VALUE make
 * every int valid. The subkey methods map 0, 1 and 2 to the value, validMin and validMax for
 * generic numeric access.
 */
package de.talvatia.model;

import javafx.beans.property.SimpleIntegerProperty;

public class MinMaxIntegerProperty extends SimpleIntegerProperty {

    // millisec of last update
    private long lastUpdateMillisec;

    // millisec of last update, if change was detected
    private long lastChangedMillisec;

    // minimum value
    private int min;
    // maximum value
    private int max;

    // valid minimum value (for pre-checking of new value, valid if greater or equal)
    private int validMin = Integer.MIN_VALUE;
    // valid maximum value (for pre-checking of new value, valid if less or equal)
    private int validMax = Integer.MAX_VALUE;

    // is value valid (in valid range)
    private boolean validValue;

    public MinMaxIntegerProperty(int min, int max) {
        this(min, max, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public MinMaxIntegerProperty(int value, int min, int max) {
        this(value, min, max, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public MinMaxIntegerProperty(int min, int max, int validMin, int validMax) {
        // Without an explicit value, the property starts at 0.
        this(0, min, max, validMin, validMax);
    }

    public MinMaxIntegerProperty(int value, int min, int max, int validMin, int validMax) {
        // The superclass constructor stores the initial value without calling the overridden set,
        // so validValue stays false and both timestamps stay 0 until the first set.
        super(value);
        this.setMin(min);
        this.setMax(max);
        this.setValidMin(validMin);
        this.setValidMax(validMax);
    }

    public synchronized long getLastUpdateMillisec() {
        return lastUpdateMillisec;
    }

    public synchronized long getLastChangedMillisec() {
        return lastChangedMillisec;
    }

    public synchronized int getMin() {
        return min;
    }

    public synchronized void setMin(int min) {
        this.min = min;
    }

    public synchronized int getMax() {
        return max;
    }

    public synchronized void setMax(int max) {
        this.max = max;
    }

    public synchronized int getValidMin() {
        return validMin;
    }

    public synchronized void setValidMin(int validMin) {
        this.validMin = validMin;
    }

    public synchronized int getValidMax() {
        return validMax;
    }

    public synchronized void setValidMax(int validMax) {
        this.validMax = validMax;
    }

    public synchronized boolean isValidValue() {
        return validValue;
    }

    /**
     * Update time fields and check value in valid range.
     *
     * @param value
     */
    protected void prepareUpdateValue(int value) {
        lastUpdateMillisec = System.currentTimeMillis();
        // An unchanged value updates only lastUpdateMillisec. It reads the old value, so it must
        // run before super.set.
        if (value != this.get())
            lastChangedMillisec = System.currentTimeMillis();
        // Both bounds are inclusive. With validMin 1 and validMax 10, a value of 10 is valid and 0
        // is not.
        validValue = value >= validMin && value <= validMax;
    }

    @Override
    public void set(int value) {
        // Bookkeeping happens before the write, so listeners fired by super.set see the up-to-date
        // validValue and timestamps.
        prepareUpdateValue(value);
        super.set(value);
    }

    @Override
    public void setValue(Number v) {
        // Converts via intValue, so a Double of 3.7 is checked as 3.
        prepareUpdateValue(v.intValue());
        super.setValue(v);
    }

    /**
     * Any subkey other than 0, 1 or 2, including -1, yields 0.
     */
    public int getBySubkey(int subkey) {
        switch (subkey) {
            case 0:
                return this.get();
            case 1:
                return this.getValidMin();
            case 2:
                return this.getValidMax();
            default:
            case -1:
                return 0;
        }
    }

    /**
     * Unrecognised subkeys do nothing. Updating the bounds does not recompute validValue until the
     * next value is set.
     */
    public void setBySubkey(int value, int subkey) {
        switch (subkey) {
            case 0:
                this.set(value);
                break;
            case 1:
                this.setValidMin(value);
                break;
            case 2:
                this.setValidMax(value);
                break;
            case -1:
                break;
        }
    }
}
