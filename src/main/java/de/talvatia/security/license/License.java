/*
 * Root of the license XML: a fixed warning text and a list of devices, each carrying named options
 * that findOption searches.
 */
package de.talvatia.security.license;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"warning", "devices"})
public class License {
	private final String warning = 
		"DO NOT MODIFY THE CONTENT OF THIS FILE.\n" 
		+ "ANY CHANGES MADE MAY RESULT IN AN INVALID LICENSE FILE!"
		;
	
	private List<Device> devices = new ArrayList<Device>();

	@XmlElement(name="warning", required=true)
	public String getWarning() {
		return warning;
	}
	
	@XmlElement(name="device", required=true)
	public List<Device> getDevices() {
		return this.devices; 
	}
	
	public void setDevices( List<Device> devices ) {
		this.devices = devices;
	}
	
	// Returns the first option whose name matches feature, ignoring case, from the first device
	// whose serial equals productId or is null. A device without a serial matches every product
	// id, and null devices are skipped. Returns null when nothing matches.
	public Option findOption( String productId, String feature ) {
		for( Device d : this.getDevices() ) {
			if( d != null && (d.getSerial()==null || d.getSerial().equals( productId )) ) {
				for( Option o : d.getOptions() ) {
					if( o.getName().equalsIgnoreCase( feature ) ) {
						return o;
					}
				}
			}
		}
		
		return null;
	}
}
