/*
 * Maps one authentication entry to XML through JAXB: type, method, instance, params, random and
 * bind become attributes, and value becomes the text content. The instance object travels either
 * as a hex string of its binary form or as a list of hex params. Both setters use the type already
 * set to choose which AbstractAuthInstance subclass to rebuild.
 */
package de.talvatia.security.license;

import de.talvatia.security.AuthAlgorithm;

import java.nio.ByteBuffer;
import java.util.List;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlType(propOrder = {"type", "method", "random", "bind"})
public class Authentication {
	public enum AuthInstanceType {
		HASH,

		CIPHERKEY,
		FEATURE,
		CALIBRATION
		;
	}
	
	// Must be set before setInstanceAsString or setParams, which switch on it; with a null type
	// those switches throw NullPointerException.
	private Authentication.AuthInstanceType type;
	private AuthAlgorithm method;
	
	private AbstractAuthInstance instance;
	private List<String> params;
	
	private String random;
	// Defaults to an empty string, so the bind attribute is written even when it was never set.
	private String bind = "";
	
	private String value;

	@XmlAttribute
    public AuthInstanceType getType() {
		return type;
	}

	public void setType( AuthInstanceType type ) {
		this.type = type;
	}
	
	@XmlAttribute
    public AuthAlgorithm getMethod() {
		return method;
	}

	public void setMethod( AuthAlgorithm method ) {
		this.method = method;
	}
	
	@XmlTransient
	public AbstractAuthInstance getInstance() {
		return instance;
	}

	public void setInstance( AbstractAuthInstance data ) {
		this.instance = data;
	}
	
	@XmlAttribute(name="instance")
    public String getInstanceAsString() {
		// Hex-encodes the instance's whole backing array, for example 32 hex digits for a 16-byte
		// feature; an empty buffer, as for HASH, yields null, so the attribute is left out.
		if( instance != null ) {
			ByteBuffer dataBuffer = instance.getData();
			
			if( dataBuffer != null && dataBuffer.capacity() > 0 ) {
				// getData leaves its buffer at the end; clearing resets the buffer before its
				// backing array is read.
				dataBuffer.clear();
				return DatatypeConverter.printHexBinary( dataBuffer.array() );
			}
		}
		
		return null;
	}
	
	public void setInstanceAsString( String data ) {
		// The hex text becomes the byte buffer that the chosen constructor reads as little-endian
		// ints.
		ByteBuffer dataBuffer = ByteBuffer.wrap( DatatypeConverter.parseHexBinary( data ) );
		
		switch( type ) {
			case HASH:
				instance = new AuthHash();
				break;

			case CIPHERKEY:
				instance = new AuthCipherKey( dataBuffer );
				break;
				
			case FEATURE:
				instance = new AuthFeature( dataBuffer );
				break;
				
			case CALIBRATION:
				instance = new AuthCalibration( dataBuffer );
				break;
		}
	}
	
	@XmlAttribute(name="params")
	public List<String> getParams() {
		// The instance's params are fetched only while params is still null; after that the stored
		// list is returned even if setInstance later replaces the instance.
		if( params == null && instance != null ) {
			params = instance.getParams();
		}
		
		return params;
	}
	
	// Also rebuilds the instance from the list, replacing any instance set earlier through
	// setInstanceAsString.
	public void setParams( List<String> params ) {
		this.params = params;
		
		switch( type ) {
			case HASH:
				instance = new AuthHash( params );
				break;

			case CIPHERKEY:
				instance = new AuthCipherKey( params );
				break;
				
			case FEATURE:
				instance = new AuthFeature( params );
				break;
				
			case CALIBRATION:
				instance = new AuthCalibration( params );
				break;
		}
	}
	
	@XmlAttribute
    public String getRandom() {
		return random;
	}

	public void setRandom( String random ) {
		this.random = random;
	}
	
	@XmlAttribute
    public String getBind() {
		return bind;
	}

	public void setBind( String bind ) {
		this.bind = bind;
	}

	@XmlValue
    public String getValue() {
		return value;
	}

	public void setValue( String value ) {
		this.value = value;
	}
}
