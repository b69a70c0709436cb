/*
 * Describes how a cipher key is produced and which authentication guards it. It holds the crypt
 * format, the derivation method, the key length in bytes and the iteration count, plus the
 * authentication algorithm, the key configuration and a serial. Like the other instances, it
 * parses seven hex strings or a 28-byte little-endian buffer. It writes both forms back in that
 * same order.
 */
package de.talvatia.security.license;

import de.talvatia.application.Log;
import de.talvatia.security.AuthAlgorithm;
import de.talvatia.security.CryptFormat;
import de.talvatia.security.KeyConfiguration;
import de.talvatia.security.PBKeyGeneration;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class AuthCipherKey extends AbstractAuthInstance {
	private CryptFormat keyCryptFormat;
	private PBKeyGeneration keyGen;
	/**
	 * Kept as a byte, so only the low 8 bits of a parsed value survive: 0x120 becomes 0x20, that
	 * is 32.
	 */
	private byte keyLength;
	private int keyIterations;
	
	private AuthAlgorithm authAlg;
	private KeyConfiguration authKeyConf;

	private int authSerial;
	
	public AuthCipherKey() {
		super( Authentication.AuthInstanceType.CIPHERKEY );
	}

	public AuthCipherKey( List<String> params ) {
		this();
		// With null or fewer than seven entries nothing is parsed and every field keeps 0 or null.
		if( params != null && params.size() >= 7 ) {
			keyCryptFormat = new CryptFormat( Integer.parseInt( params.get( 0 ), 16 ) );
			
			// The derivation is stored by ordinal: 0 NONE, 1 PBEWithMD5AndDES, 2
			// PBKDF2WithHmacSHA1, 3 PBKDF2WithHmacSHA256; a number of 4 or more leaves keyGen
			// null.
			int kg = Integer.parseInt( params.get( 1 ), 16 );
			if( kg < PBKeyGeneration.values().length )
				keyGen = PBKeyGeneration.values()[kg];
			
			keyLength = (byte) Integer.parseInt( params.get( 2 ), 16 );
			keyIterations  = Integer.parseInt( params.get( 3 ), 16 );
	
			authAlg	= AuthAlgorithm.getEnum( Integer.parseInt( params.get( 4 ), 16 ) );
			authKeyConf = new KeyConfiguration( Integer.parseInt( params.get( 5 ), 16 ) );
			authSerial = Integer.parseInt( params.get( 6 ), 16 );
			
			Log.debug( "loaded cipher key for serial " + authSerial );
		}
	}

	public AuthCipherKey( ByteBuffer instanceData ) {
		this();

		instanceData.order( ByteOrder.LITTLE_ENDIAN );
		// Rewinds to byte 0 so the seven ints are always read from the start.
		instanceData.clear();
		keyCryptFormat = new CryptFormat( instanceData.getInt() );
		
		int kg = instanceData.getInt();
		// Same range check as in the list constructor: an unknown ordinal leaves keyGen null.
		if( kg < PBKeyGeneration.values().length )
			keyGen = PBKeyGeneration.values()[kg];
		
		keyLength = (byte) instanceData.getInt();
		keyIterations  = instanceData.getInt();

		authAlg	= AuthAlgorithm.getEnum( instanceData.getInt() );
		authKeyConf = new KeyConfiguration( instanceData.getInt() );
		authSerial = instanceData.getInt();
	}
	
	public CryptFormat getKeyCryptFormat() {
		return keyCryptFormat;
	}

	public void setKeyCryptFormat( CryptFormat keyCryptFormat ) {
		this.keyCryptFormat = keyCryptFormat;
	}
	
	public PBKeyGeneration getKeyGen() {
		return keyGen;
	}

	public void setKeyGen( PBKeyGeneration keyGen ) {
		this.keyGen = keyGen;
	}

	public byte getKeyLength() {
		return keyLength;
	}

	public void setKeyLength( byte keyLength ) {
		this.keyLength = keyLength;
	}

	public int getKeyIterations() {
		return keyIterations;
	}

	public void setKeyIterations( int keyIterations ) {
		this.keyIterations = keyIterations;
	}

	public int getAuthSerial() {
		return authSerial;
	}

	public void setAuthSerial( int authSerial ) {
		this.authSerial = authSerial;
	}
	
	public AuthAlgorithm getAuthAlg() {
		return authAlg;
	}

	public void setAuthAlg( AuthAlgorithm authAlg ) {
		this.authAlg = authAlg;
	}
	
	public KeyConfiguration getAuthKeyConf() {
		return authKeyConf;
	}

	public void setAuthKeyConf( KeyConfiguration authKeyConf ) {
		this.authKeyConf = authKeyConf;
	}
	
	@Override
	public ByteBuffer getData() {
		// Seven ints in the order the buffer constructor reads them: crypt format, derivation
		// ordinal, length, iterations, algorithm, key configuration, serial.
		ByteBuffer instanceData = ByteBuffer.allocate( 7 * 4 ).order( ByteOrder.LITTLE_ENDIAN ); // === 224 bit = 7 * int 32 bit
		
		instanceData.putInt( keyCryptFormat.getByteValue() );
		instanceData.putInt( keyGen.ordinal() );
		instanceData.putInt( keyLength );
		instanceData.putInt( keyIterations );
		
		instanceData.putInt( authAlg.getNumVal() );
		instanceData.putInt( authKeyConf.getIntValue() );
		instanceData.putInt( authSerial );
		
		return instanceData;
	}

	@Override
	public List<String> getParams() {
		List<String> params = new ArrayList<String>();
		
		params.add( Integer.toHexString( keyCryptFormat.getByteValue() ) );
		// Writes the ordinal, not the name, so reordering PBKeyGeneration changes what stored
		// params decode to.
		params.add( Integer.toHexString( keyGen.ordinal() ) );
		params.add( Integer.toHexString( keyLength ) );
		params.add( Integer.toHexString( keyIterations ) );
		
		params.add( Integer.toHexString( authAlg.getNumVal() ) );
		params.add( Integer.toHexString( authKeyConf.getIntValue() ) );
		params.add( Integer.toHexString( authSerial ) );
			
		return params;
	}
}
