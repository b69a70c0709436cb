/*
 * JavaFX float property that records, on every set, when it was last written and when its value
 * last differed. It also flags whether the new value lies inside optional valid bounds, where NaN
 * means that side is unbounded. min and max are only stored here and play no part in that check.
 * The subkey methods expose the value (0), validMin (1) and validMax (2) through one numeric key
 * for generic access.
 */
package de.talvatia.model;

import javafx.beans.property.SimpleFloatProperty;

public class MinMaxFloatProperty extends SimpleFloatProperty {

    // millisec of last update
    private long lastUpdateMillisec;

    // millisec of last update, if change was detected
    private long lastChangedMillisec;

    // minimum value
    private float min;
    // maximum value
    private float max;

    // valid minimum value (for pre-checking of new value, valid if greater or equal)
    private float validMin = Float.NaN;
    // valid maximum value (for pre-checking of new value, valid if less or equal)
    private float validMax = Float.NaN;

    // is value valid (in valid range)
    private boolean validValue;

    public MinMaxFloatProperty(float min, float max) {
        // The initial value is NaN, so the property starts with no number.
        this(Float.NaN, min, max);
    }

    public MinMaxFloatProperty(float value, float min, float max) {
        this(value, min, max, Float.NaN, Float.NaN);
    }

    public MinMaxFloatProperty(float min, float max, float validMin, float validMax) {
        this(Float.NaN, min, max, validMin, validMax);
    }

    public MinMaxFloatProperty(float value, float min, float max, float validMin, float validMax) {
        // The superclass constructor stores the initial value without going through the overridden
        // set, so both timestamps stay 0 and validValue stays false until the first set call.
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

    public synchronized float getMin() {
        return min;
    }

    public synchronized void setMin(float min) {
        this.min = min;
    }

    public synchronized float getMax() {
        return max;
    }

    public synchronized void setMax(float max) {
        this.max = max;
    }

    public synchronized float getValidMin() {
        return validMin;
    }

    public synchronized void setValidMin(float validMin) {
        this.validMin = validMin;
    }

    public synchronized float getValidMax() {
        return validMax;
    }

    public synchronized void setValidMax(float validMax) {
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
    protected void prepareUpdateValue(float value) {
        lastUpdateMillisec = System.currentTimeMillis();
        // The comparison reads the old value, so this must run before super.set. Because NaN never
        // equals NaN, writing NaN over NaN still counts as a change.
        if (value != this.get())
            lastChangedMillisec = System.currentTimeMillis();
        // With validMin 0 and validMax 100, a value of 50 is valid and 120 is not. With both
        // bounds NaN, every number is valid, but NaN itself never is.
        validValue = !Float.isNaN(value) //
                && (Float.isNaN(validMin) || value >= validMin) //
                && (Float.isNaN(validMax) || value <= validMax);
    }

    @Override
    public void set(float value) {
        // Validation and timestamps are updated before the value changes, so listeners triggered
        // by super.set already see the new validValue.
        prepareUpdateValue(value);
        super.set(value);
    }

    @Override
    public void setValue(Number v) {
        // setValue is routed through the same bookkeeping as set, so both write paths keep the
        // timestamps and validValue current.
        prepareUpdateValue(v.floatValue());
        super.setValue(v);
    }

    /**
     * Any subkey other than 0, 1 or 2, including -1, reads as 0.
     */
    public float getBySubkey(int subkey) {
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
     * Unknown subkeys are ignored. Changing validMin or validMax here does not re-evaluate
     * validValue; the new bounds apply only from the next value set.
     */
    public void setBySubkey(float value, int subkey) {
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
