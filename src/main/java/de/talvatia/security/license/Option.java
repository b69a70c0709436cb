package de.talvatia.security.license;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One named license option of a device entry, e.g. "SERVICE", with its lifetime type, issue data,
 * validity period and the authentications the device verifies.
 */
@XmlType(propOrder = {"name", "type", "number", "licensedTo", "licensedBy", "created", "validUntil", "authentications"})
public class Option {
	public enum OptionType {
		PERSISTENT,
		TRIAL
		;
	}
	
	private String name;
	private OptionType type;
	private int number;
	
	private String licensedTo;
	private String licensedBy;
	
	private Date created;
	private Date validUntil;
	
	private List<Authentication> authentications = new ArrayList<Authentication>();

	@XmlAttribute
	public String getName() {
		return name;
	}

	public void setName( String name ) {
		this.name = name;
	}
	
	@XmlAttribute
	public OptionType getType() {
		return type;
	}

	public void setType( OptionType type ) {
		this.type = type;
	}
	
	@XmlAttribute
	public int getNumber() {
		return number;
	}

	public void setNumber( int number ) {
		this.number = number;
	}
	
	@XmlAttribute
	public String getLicensedTo() {
		return licensedTo;
	}

	public void setLicensedTo( String licensedTo ) {
		this.licensedTo = licensedTo;
	}
	
	@XmlAttribute
	public String getLicensedBy() {
		return licensedBy;
	}

	public void setLicensedBy( String licensedBy ) {
		this.licensedBy = licensedBy;
	}
	
	@XmlAttribute
	public Date getCreated() {
		return created;
	}

	public void setCreated( Date created ) {
		this.created = created;
	}
	
	@XmlAttribute
	public Date getValidUntil() {
		return validUntil;
	}

	public void setValidUntil( Date validUntil ) {
		this.validUntil = validUntil;
	}
	
	@XmlElement(name="authentication")
	public List<Authentication> getAuthentications() {
		return authentications;
	}

	public void setAuthentications( List<Authentication> authentications ) {
		this.authentications = authentications;
	}
	
	// Valid from created (if given) up to validUntil (if given); a missing date leaves that end
	// open.
	public boolean isCurrentlyValid() {
		Date now = new Date();
		
		return (created == null || !created.after( now )) && (validUntil == null || validUntil.after( now ));
	}
	
	// Returns the first authentication whose instance is of the given class, else null.
	public Authentication findAuth( Class<? extends AbstractAuthInstance> instanceClass ) {
		for( Authentication a : authentications ) {
			if( a != null && instanceClass.isInstance( a.getInstance() ) ) {
				return a;
			}
		}
		
		return null;
	}
}
