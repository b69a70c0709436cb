/*
 * JAXB-bound version entry. Vendor and product IDs go through HexIntegerAdapter, and the version
 * goes through VersionNumberAdapter. Each entry can hold several package elements, each with its
 * own dependencies.
 */
package de.talvatia.model.update;

import de.talvatia.model.HexIntegerAdapter;
import de.talvatia.model.VersionNumber;
import de.talvatia.model.VersionNumberAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Version item definition in XML update file (represented in OR)
 */
public class Version {

    public enum VersionClass {device, module}

    public enum VersionType {software, firmware, bootloader}

    /**
     * Written as hex, so a vendorid of 255 becomes 0x00FF in the XML.
     */
    @XmlAttribute
    @XmlJavaTypeAdapter(HexIntegerAdapter.class)
    public Integer vendorid;
    @XmlAttribute
    @XmlJavaTypeAdapter(HexIntegerAdapter.class)
    public Integer productid;
    /**
     * The attribute is named class. It defaults to device when missing.
     */
    @XmlAttribute(name = "class")
    public VersionClass versClass = VersionClass.device;
    @XmlAttribute
    public VersionType type;
    @XmlAttribute
    public String name;
    @XmlAttribute
    public String identifier;
    @XmlAttribute
    @XmlJavaTypeAdapter(VersionNumberAdapter.class)
    public VersionNumber version;
    /**
     * Starts empty, so entries without package elements still have a usable list.
     */
    @XmlElement(name = "package")
    public List<Package> packages = new ArrayList<Package>();

}
