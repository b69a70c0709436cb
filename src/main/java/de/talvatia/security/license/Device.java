package de.talvatia.security.license;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One device entry of a license file: the device serial and the options licensed for it. A null
 * serial stands for any device in License.findOption.
 */
@XmlType(propOrder = {"serial", "options"})
public class Device {
	private String serial;
	
	private List<Option> options = new ArrayList<Option>();

	@XmlAttribute
	public String getSerial() {
		return serial;
	}

	public void setSerial( String serial ) {
		this.serial = serial;
	}
	
	@XmlElement(name="option")
	public List<Option> getOptions() {
		return options;
	}

	public void setOptions( List<Option> options ) {
		this.options = options;
	}
}
