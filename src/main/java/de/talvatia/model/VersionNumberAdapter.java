/*
 * JAXB adapter that stores a VersionNumber as its dotted toString text, writes null as an empty
 * string, and parses text back with Format.parseVersion.
 */
package de.talvatia.model;

import de.talvatia.common.Format;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class VersionNumberAdapter extends XmlAdapter<String, VersionNumber> {

    @Override
    public String marshal(VersionNumber v) throws Exception {
        return v == null ? "" : v.toString();
    }

    @Override
    public VersionNumber unmarshal(String v) throws Exception {
        return Format.parseVersion(v);
    }

}
