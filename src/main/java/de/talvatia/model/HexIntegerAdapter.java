/*
 * JAXB adapter that writes Integer attributes as uppercase hexadecimal and reads them back through
 * Format.parseInt.
 */
package de.talvatia.model;

import de.talvatia.common.Format;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class HexIntegerAdapter extends XmlAdapter<String, Integer> {

    @Override
    public String marshal(Integer ii) throws Exception {
        // Null becomes an empty string, and values get at least four digits, so 255 is written as
        // 0x00FF.
        return ii == null ? "" : String.format("0x%04X", ii);
    }

    @Override
    public Integer unmarshal(String s) throws Exception {
        return Format.parseInt(s);
    }
}
