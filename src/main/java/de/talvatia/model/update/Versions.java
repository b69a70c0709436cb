package de.talvatia.model.update;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * version and update data definition in XML update file (represented in OR)
 */
public class Versions {

    /**
     * Each version child element adds one entry; the list starts empty.
     */
    @XmlElement(name = "version")
    public List<Version> versions = new ArrayList<Version>();


}
