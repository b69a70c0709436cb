/*
 * JavaFX object property that holds a list of bit indices and keeps an int bit mask in step with
 * it. Setting the list through set or setValue recomputes the mask from it. setBitSet goes the
 * other way: it builds the list from the mask and then sets it, so both views always describe the
 * same bits.
 */
package de.talvatia.model;

import java.util.ArrayList;

import javafx.beans.property.SimpleObjectProperty;

public class IndexListProperty extends SimpleObjectProperty<ArrayList<Integer>> {

    private int bitSet = 0;

    public IndexListProperty() {
        super(new ArrayList<Integer>());
    }

    public IndexListProperty(int bitSet) {
        // Delegating first guarantees the property already holds a list before setBitSet replaces
        // it.
        this();
        setBitSet(bitSet);
    }

    /**
     * ORs one bit per index into a fresh mask, so the list [0, 3] gives 1 | 8 = 9, and an empty
     * list gives 0.
     */
    private void updateBitSet() {
        int i = 0;

        for (Integer bit : this.getValue())
            i |= 1 << bit;
        bitSet = i;
    }

    @Override
    public void set(ArrayList<Integer> newValue) {
        super.set(newValue);
        updateBitSet();
    }

    @Override
    public void setValue(ArrayList<Integer> v) {
        super.setValue(v);
        updateBitSet();
    }

    /**
     * Scans all 32 bit positions from low to high, so the list is in ascending order: 9 gives [0,
     * 3], and a mask with bit 31 set (a negative int) includes 31.
     */
    public ArrayList<Integer> createList(int bits) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < 32; i++)
            if ((bits & (1 << i)) != 0)
                list.add(i);
        return list;
    }


    public void setBitSet(int bitSet) {
        this.bitSet = bitSet;
        set(createList(bitSet));
    }

    public int getBitSet() {
        return bitSet;
    }
}
