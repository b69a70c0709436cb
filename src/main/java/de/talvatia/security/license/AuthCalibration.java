/*
 * Holds a calibration authorization: a device serial, an expiry date, the authentication algorithm
 * and the key configuration. It is built either from four hex strings or from a 16-byte
 * little-endian buffer. getParams and getData produce those same two forms in the same field
 * order, so Authentication can store the object as XML text and rebuild it.
 */
package de.talvatia.security.license;

import de.talvatia.application.Log;
import de.talvatia.common.Format;
import de.talvatia.security.AuthAlgorithm;
import de.talvatia.security.KeyConfiguration;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AuthCalibration extends AbstractAuthInstance {

	private int serial;
	private Date validUntil;

	private AuthAlgorithm authAlg;
	private KeyConfiguration keyConf;
	
	public AuthCalibration() {
		super( Authentication.AuthInstanceType.CALIBRATION );
	}

	/**
	 * Entries are parsed as hex in the order serial, expiry, algorithm, key configuration; with
	 * null or fewer than four entries every field keeps its default of 0 or null.
	 */
	public AuthCalibration( List<String> params ) {
		this();
		
		if( params != null && params.size() >= 4 ) {
			serial 		= Integer.parseInt( params.get( 0 ), 16 );
			validUntil 	= Format.convertDate( Integer.parseInt( params.get( 1 ), 16 ) );
	
			authAlg		= AuthAlgorithm.getEnum( Integer.parseInt( params.get( 2 ), 16 ) );
			keyConf 	= new KeyConfiguration( Integer.parseInt( params.get( 3 ), 16 ) );
			
			Log.debug( "loaded calibration validation until " + validUntil + " for serial " + serial );
		}
	}

	public AuthCalibration( ByteBuffer instanceData ) {
		this();

		instanceData.order( ByteOrder.LITTLE_ENDIAN );
		// clear() sets the position to 0 and the limit to the capacity, so reading starts at the
		// first byte even if the buffer was read before.
		instanceData.clear();
		
		// Little-endian order: the bytes 78 56 34 12 are read back as serial 0x12345678.
		serial = instanceData.getInt();
		validUntil = Format.convertDate( instanceData.getInt() );
	
		authAlg		= AuthAlgorithm.getEnum( instanceData.getInt() );
		keyConf 	= new KeyConfiguration( instanceData.getInt() );
	}
	
	public int getSerial() {
		return serial;
	}

	public void setSerial( int serial ) {
		this.serial = serial;
	}
	
	public Date getValidUntil() {
		return validUntil;
	}

	public void setValidUntil( Date validUntil ) {
		this.validUntil = validUntil;
	}
	
	public AuthAlgorithm getAuthAlg() {
		return authAlg;
	}

	public void setAuthAlg( AuthAlgorithm authAlg ) {
		this.authAlg = authAlg;
	}
	
	public KeyConfiguration getKeyConf() {
		return keyConf;
	}

	public void setKeyConf( KeyConfiguration keyConf ) {
		this.keyConf = keyConf;
	}

	@Override
	public ByteBuffer getData() {
		// The returned buffer is left at its end, not flipped; callers read it through array() or
		// after clear().
		ByteBuffer instanceData = ByteBuffer.allocate( 4 * 4 ).order( ByteOrder.LITTLE_ENDIAN ); // === 128 bit = 4 * unsigned int 32 bit
		
		instanceData.putInt( serial );
		instanceData.putInt( Format.convertDate( validUntil ) );
		
		instanceData.putInt( authAlg.getNumVal() );
		instanceData.putInt( keyConf.getIntValue() );
		
		return instanceData;
	}

	@Override
	public List<String> getParams() {
		List<String> params = new ArrayList<String>();
		
		params.add( Integer.toHexString( serial ) );
		// The date goes through the same int conversion as in getData, so both forms carry the
		// same number.
		params.add( Integer.toHexString( Format.convertDate( validUntil ) ) );
		
		params.add( Integer.toHexString( authAlg.getNumVal() ) );
		params.add( Integer.toHexString( keyConf.getIntValue() ) );
			
		return params;
	}
}
