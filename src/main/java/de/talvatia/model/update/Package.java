/*
 * JAXB-bound package entry with type and url attributes and repeated dependency child elements.
 * The list starts empty, so a package without dependencies has an empty list rather than null.
 */
package de.talvatia.model.update;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Package definition in XML update file (represented in OR)
 */
public class Package {

    public enum PackageType {update, install}

    @XmlAttribute
    public PackageType type;
    @XmlAttribute
    public String url;
    @XmlElement(name = "dependency")
    public List<Dependency> dependencies = new ArrayList<Dependency>();

}
