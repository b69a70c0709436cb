/*
 * Produces key material in two ways: raw random bytes from SecureRandom, or a key derived from a
 * password, salt data and an iteration count. generateKey picks the derivation from a
 * PBKeyGeneration value. For SHA-1, the static useBC flag decides whether Bouncy Castle or the JCE
 * SecretKeyFactory does the work. Failures in the JCE paths print a stack trace and yield null
 * instead of throwing.
 */
package de.talvatia.security;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Creates random data and password based keys.
 */
public class KeyGenerator {

	/**
	 * Read on every PBKDF2 call, so changing it affects all later derivations in the process.
	 */
	public static boolean useBC = true;
	
	/**
	 * Returns keyLength fresh random bytes; a negative length throws NegativeArraySizeException at
	 * the array allocation.
	 */
	public static byte[] createRandom( int keyLength ) {
        byte bytes[] = new byte[keyLength];
        SecureRandom random = new SecureRandom();
        random.nextBytes( bytes );
		return bytes;
	}
	
    /**
     * For the PBKDF2 variants, keyData is the salt and keyAddLoop the iteration count; keyLength
     * is in bytes, and 0 means the full output size of the hash.
     */
    static public byte[] generateKey( PBKeyGeneration keyGeneration, int keyAddLoop, byte[] keyData, String keyPassword, byte keyLength ) 
    {
    	// NONE is mapped to PBKDF2WithHmacSHA256 before the switch, so a caller asking for no
    	// derivation still gets a derived key.
    	if( keyGeneration.equals( PBKeyGeneration.NONE ) )
    		keyGeneration = PBKeyGeneration.PBKDF2WithHmacSHA256;
    	
		byte[] result = null;
		switch( keyGeneration ) {
			case NONE:
				result = keyData;
				break;
			
			case PBEWithMD5AndDES: {
				try {
					PBEKeySpec keySpec = new PBEKeySpec( new String( keyPassword.getBytes( "US-ASCII" ) ).toCharArray() );
					SecretKeyFactory keyFactory;
					keyFactory = SecretKeyFactory.getInstance( "PBEWithMD5AndDES" );
					result = keyFactory.generateSecret( keySpec ).getEncoded();
				} catch( NoSuchAlgorithmException | InvalidKeySpecException | UnsupportedEncodingException e ) {
					// Any algorithm lookup, key spec or encoding failure ends here and leaves
					// result null.
					e.printStackTrace();
				}
			} break;
			
			case PBKDF2WithHmacSHA1: {
				// The derivation works in bits: the default 20 bytes becomes 160 bits, one full
				// SHA-1 output.
				if( keyLength == 0 ) keyLength = 20;
				if( useBC  ) {
					PKCS5S2ParametersGenerator key = new PKCS5S2ParametersGenerator( new SHA1Digest() );
					// PKCS5PasswordToUTF8Bytes turns the password characters into UTF-8 bytes,
					// which become the HMAC key.
					key.init( PBEParametersGenerator.PKCS5PasswordToUTF8Bytes( keyPassword.toCharArray() ), keyData, keyAddLoop );
			
					result = ( (KeyParameter) key.generateDerivedParameters( keyLength * 8 ) ).getKey();
				} 
				else {
					PBEKeySpec keySpec = new PBEKeySpec( keyPassword.toCharArray(), keyData, keyAddLoop, keyLength * 8 );
					SecretKeyFactory keyFactory;
					try {
						keyFactory = SecretKeyFactory.getInstance( "PBKDF2WithHmacSHA1" );
						result = keyFactory.generateSecret( keySpec ).getEncoded();
					} catch( NoSuchAlgorithmException | InvalidKeySpecException e ) {
						e.printStackTrace();
					}
				}
			} break;

			case PBKDF2WithHmacSHA256: {
				// The default 32 bytes becomes 256 bits, one full SHA-256 output.
				if( keyLength == 0 ) keyLength = 32;
				if( useBC ) {
					PKCS5S2ParametersGenerator key = new PKCS5S2ParametersGenerator( new SHA256Digest() );
					key.init( PBEParametersGenerator.PKCS5PasswordToUTF8Bytes( keyPassword.toCharArray() ), keyData, keyAddLoop );
			
					result = ((KeyParameter) key.generateDerivedParameters( keyLength * 8 ) ).getKey();
				}
			} break;

			default:
				break;
		}
		
		return result;
    }
}
