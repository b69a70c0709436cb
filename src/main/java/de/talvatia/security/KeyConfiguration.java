package de.talvatia.security;

public class KeyConfiguration {
    public KeyMode mode;        // Mode for subkey creation (e.g. PID, SERIAL)
    public KeyCreation creation;// Creation mode of subkey (subkey = creation(mode + rootkey))
    public KeySource source;    // Source of subkey: MASTER|TRANSFERED

    public KeyConfiguration() {}

    public KeyConfiguration(KeyMode mode, KeyCreation creation, KeySource source) {
        this.mode = mode;
        this.creation = creation;
        this.source = source;
    }

    public KeyConfiguration(int configByte) {
        try {
            this.mode = KeyMode.getEnum(configByte & KeyMode.MASK.getNumVal());
            this.creation = KeyCreation.getEnum(configByte & KeyCreation.MASK.getNumVal());
            this.source = KeySource.getEnum(configByte & KeySource.MASK.getNumVal());
        } catch (Exception ignore) {

        }
    }

    // Return bitmask represented by this configuration
    public int getIntValue() {
        return this.mode.getNumVal() | this.creation.getNumVal() | this.source.getNumVal();
    }
}
