package de.talvatia.model;

/**
 * Container for including version numbers and methods for formatting and calculation.
 */
public class VersionNumber {

    /**
     * major version number, e.g. 1 in version 1.2.40
     */
    public byte major = 0;
    /**
     * minor version number, e.g. 2 in version 1.2.40
     */
    public byte minor = 0;
    /**
     * build version number, e.g. 40 in version 1.2.40
     */
    public short build = 0;

    /**
     * The default constructor. All fields are zero.
     */
    public VersionNumber() {
    }

    /**
     * The standard constructor with version number fields.
     * @param major the major part
     * @param minor the minor part
     * @param build the build part
     */
    public VersionNumber(byte major, byte minor, short build) {
        this.major = major;
        this.minor = minor;
        this.build = build;
    }

    /**
     * Constructor from an integer, one byte for major, one for minor, two for build.
     * @param version the integer version number
     */
    public VersionNumber(int version) {
        // Each part is cast to a signed field, so a major of 200 reads back as -56.
        this.major = (byte) ((version >> 24) & 0xFF);
        this.minor = (byte) ((version >> 16) & 0xFF);
        this.build = (short) (version & 0xFFFF);
    }

    /**
     * Return the internal version number as integer, one byte for major, one byte for minor, two bytes for build
     * @return
     */
    public int getInt() {
        // Signed parts are added, not masked. For example, 1.2.40 gives 0x01020028. This matches
        // the packed int only while major and minor stay below 128 and build stays below 32768.
        return build + (minor << 16) + (major << 24);
    }

    /**
     * Return the presentation string of the internal version number, three strings with points as separator, e.g. "1.2.40".
     * @return a String representation of the internal version number.
     */
    @Override
    public String toString() {
        // Parts print as signed decimals.
        return "" + major + "." + minor + "." + build;
    }

    /**
     * Compare with another version number. Allows ordering.
     * @param compareVersion is to compare with (the subtrahend)
     * @return 0 if both are equal, -1 if this is below the compare version or plus one if this is greater.
     */
    public int compareTo(VersionNumber compareVersion) {
        // Ordering follows getInt(), so major outranks minor, and minor outranks build.
        if (this.getInt() < compareVersion.getInt())
            return -1;
        if (this.getInt() > compareVersion.getInt())
            return 1;
        return 0;
    }

    /**
     * Is greater or equal.
     * @param compareVersion is to compare with
     * @return true, if this version number is above or equal the compare version
     */
    public boolean leastwise(VersionNumber compareVersion) {
        return compareTo(compareVersion) >= 0;
    }

}
