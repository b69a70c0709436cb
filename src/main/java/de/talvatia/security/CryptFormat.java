/*
 * Pairs an encryption type with a block mode and packs both into one byte, with the type in the
 * low nibble and the mode in the high nibble. So 0x11 decodes to AES with CBC, and getByteValue
 * gives 0x11 back.
 */
package de.talvatia.security;

public class CryptFormat {
    public CryptEncType encType;
    public CryptBlockType blockType;

    public CryptFormat(CryptEncType encType, CryptBlockType blockType) {
        this.encType = encType;
        this.blockType = blockType;
    }

    public CryptFormat(int format) {
        try {
            this.encType = CryptEncType.getEnum(format & CryptEncType.MASK.getNumVal());
            this.blockType = CryptBlockType.getEnum(format & CryptBlockType.MASK.getNumVal());
        } catch (Exception ignore) {

        }
    }

    public byte getByteValue() {
        return (byte)(encType.getNumVal() | blockType.getNumVal());
    }
}
