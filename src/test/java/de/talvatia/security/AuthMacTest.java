/*
 * Checks Auth.createMAC with key configuration 0 against the JCA: each HMAC algorithm must equal
 * javax.crypto.Mac over the 32 bytes info followed by nonce, CBC_MAC_AES must equal the last block
 * of AES-CBC with a zero IV and no padding, and plain digest algorithms must return null.
 */
package de.talvatia.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

// The challenge-response MAC as QuantiFlashThread builds it: key configuration 0 (plain key),
// MAC over deviceInfo || device nonce.
class AuthMacTest {
	private final byte[] key = new byte[16];
	private final byte[] info = new byte[16];
	private final byte[] nonce = new byte[16];
	{
		// Distinct, fixed bytes in each array, so any swapped or truncated input changes the
		// result.
		for( int i = 0; i < 16; i++ ) { key[i] = (byte) (i * 7 + 1); info[i] = (byte) i; nonce[i] = (byte) (0xF0 - i); }
	}

	private byte[] mac( AuthAlgorithm alg ) {
		return Auth.createMAC( alg, new KeyConfiguration( 0 ), key, new int[0], new Crypt.DeviceInfo(), info, nonce );
	}

	private byte[] message() {
		// Bytes 0 - 15 hold info and bytes 16 - 31 hold nonce.
		byte[] m = Arrays.copyOf( info, 32 );
		System.arraycopy( nonce, 0, m, 16, 16 );
		return m;
	}

	@Test
	void hmacAlgorithmsUseThePlainKeyOverBothNonces() throws Exception {
		String[][] algs = { {"HMAC_MD5", "HmacMD5"}, {"HMAC_SHA1", "HmacSHA1"}, {"HMAC_SHA256", "HmacSHA256"} };
		for( String[] a : algs ) {
			Mac m = Mac.getInstance( a[1] );
			m.init( new SecretKeySpec( key, a[1] ) );
			assertArrayEquals( m.doFinal( message() ), mac( AuthAlgorithm.valueOf( a[0] ) ), a[0] );
		}
	}

	@Test
	void cbcMacIsTheLastAesCbcBlock() throws Exception {
		Cipher c = Cipher.getInstance( "AES/CBC/NoPadding" );
		c.init( Cipher.ENCRYPT_MODE, new SecretKeySpec( key, "AES" ), new IvParameterSpec( new byte[16] ) );
		byte[] all = c.doFinal( message() );
		// Two blocks encrypted in CBC mode; bytes 16 - 31 are the second block, which is the MAC.
		assertArrayEquals( Arrays.copyOfRange( all, 16, 32 ), mac( AuthAlgorithm.CBC_MAC_AES ) );
	}

	// The callers answer null with "auth failed!"; it must not throw.
	@Test
	void algorithmsWithoutMacGiveNull() {
		for( AuthAlgorithm alg : new AuthAlgorithm[]{ AuthAlgorithm.NONE, AuthAlgorithm.MD5, AuthAlgorithm.SHA1, AuthAlgorithm.SHA256 } ) {
			assertNull( mac( alg ), alg.name() );
		}
	}
}
