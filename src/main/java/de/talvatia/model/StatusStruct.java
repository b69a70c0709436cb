/*
 * Decodes a packed status word into four flag bits and a state. The no-argument constructor leaves
 * all flags false and the state RESET.
 */
package de.talvatia.model;

public class StatusStruct {
    public boolean busy = false;
    public boolean paramInvalid = false;
    public boolean cmdError = false;
    public boolean lowBat = false;
    public StateEnum state = StateEnum.RESET;

    public StatusStruct() {

    }

    public StatusStruct(int status) {
        busy = (status & 0x1) > 0;
        paramInvalid = (status & 0x2) > 0;
        cmdError = (status & 0x4) > 0;
        lowBat = (status & 0x8) > 0;
        // Bits 24 to 27 index StateEnum. For example, 0x01000003 gives busy, paramInvalid and
        // NOINIT.
        state = StateEnum.values()[(status >> 24) & 0xF];
    }
}
