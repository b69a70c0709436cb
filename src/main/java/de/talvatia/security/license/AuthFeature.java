/*
 * Holds the authorization of one numbered feature for a device serial, with the authentication
 * algorithm and key configuration used to check it. It converts to and from four hex strings or a
 * 16-byte little-endian buffer. Both forms use the order serial, feature number, algorithm, key
 * configuration.
 */
package de.talvatia.security.license;

import de.talvatia.application.Log;
import de.talvatia.security.AuthAlgorithm;
import de.talvatia.security.KeyConfiguration;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class AuthFeature extends AbstractAuthInstance {

	private int serial;
	private int featureNo;

	private AuthAlgorithm authAlg;
	private KeyConfiguration keyConf;
	
	public AuthFeature() {
		super( Authentication.AuthInstanceType.FEATURE );
	}

	public AuthFeature( List<String> params ) {
		this();
		
		// With null or fewer than four entries nothing is parsed and every field keeps 0 or null.
		if( params != null && params.size() >= 4 ) {
			serial 		= Integer.parseInt( params.get( 0 ), 16 );
			featureNo 	= Integer.parseInt( params.get( 1 ), 16 );
	
			authAlg		= AuthAlgorithm.getEnum( Integer.parseInt( params.get( 2 ), 16 ) );
			keyConf 	= new KeyConfiguration( Integer.parseInt( params.get( 3 ), 16 ) );
			
			Log.debug( "loaded feature " + featureNo + " for serial " + serial );
		}
	}

	public AuthFeature( ByteBuffer instanceData ) {
		this();

		instanceData.order( ByteOrder.LITTLE_ENDIAN );
		// Rewinds to byte 0 so all four ints are read from the start, whatever the buffer's
		// previous position.
		instanceData.clear();
		serial = instanceData.getInt();
		featureNo = instanceData.getInt();
	
		authAlg		= AuthAlgorithm.getEnum( instanceData.getInt() );
		keyConf 	= new KeyConfiguration( instanceData.getInt() );
	}
	
	public int getSerial() {
		return serial;
	}

	public void setSerial( int serial ) {
		this.serial = serial;
	}
	
	public int getFeatureNo() {
		return featureNo;
	}

	public void setFeatureNo( int featureNo ) {
		this.featureNo = featureNo;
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
		// The buffer is left at position 16 after the puts; callers read it through array() or
		// after clear().
		ByteBuffer instanceData = ByteBuffer.allocate( 4 * 4 ).order( ByteOrder.LITTLE_ENDIAN ); // === 128 bit = 4 * unsigned int 32 bit
		
		instanceData.putInt( serial );
		instanceData.putInt( featureNo );
		
		instanceData.putInt( authAlg.getNumVal() );
		instanceData.putInt( keyConf.getIntValue() );
		
		return instanceData;
	}

	@Override
	public List<String> getParams() {
		List<String> params = new ArrayList<String>();
		
		// Hex strings in the same order the list constructor parses them, so the list can be fed
		// back into it.
		params.add( Integer.toHexString( serial ) );
		params.add( Integer.toHexString( featureNo ) );
		
		params.add( Integer.toHexString( authAlg.getNumVal() ) );
		params.add( Integer.toHexString( keyConf.getIntValue() ) );
			
		return params;
	}
}
