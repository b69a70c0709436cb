/*
 * JAXB-bound dependency record in which every field is an XML attribute. The enum constant names
 * are the accepted attribute values. DependencyCheck reads operator, type and value to judge
 * compliance.
 */
package de.talvatia.model.update;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Dependency definition in XML update file (represented in OR).
 */
public class Dependency {

    public enum DependencyMode {required, suggested}

    public enum DependencyClass {device, module, platform}

    public enum DependencyType {software, firmware, bootloader, hardware, hwconfiguration, ledcard, frontpanel, serial, os, kernel, runtime}

    public enum DependencyOperator {eq, neq, lt, lte, gt, gte, in, notin, cont, regex}

    @XmlAttribute
    public DependencyMode mode;
    /**
     * The attribute is named class, which cannot be a Java field name. When the attribute is
     * absent, the class is device.
     */
    @XmlAttribute(name = "class")
    public DependencyClass depClass = DependencyClass.device;
    @XmlAttribute
    public DependencyType type;
    @XmlAttribute
    public String name;
    @XmlAttribute
    public String identifier;
    @XmlAttribute
    public DependencyOperator operator;
    @XmlAttribute
    public String mask;
    /**
     * Read as a number list for in and notin, as a substring for cont, and as a regular expression
     * for regex.
     */
    @XmlAttribute
    public String value;
}
