/*
 * Marks a hash authentication that carries no instance data: its buffer is empty and it has no
 * params, so Authentication writes no instance attribute for it.
 */
package de.talvatia.security.license;

import java.nio.ByteBuffer;
import java.util.List;

public class AuthHash extends AbstractAuthInstance {
	public AuthHash() {
		super( Authentication.AuthInstanceType.HASH );
	}
	
	public AuthHash( List<String> params ) {
		this();
	}
	
	@Override
	public ByteBuffer getData() {
		return ByteBuffer.allocate( 0 );
	}

	@Override
	public List<String> getParams() {
		return null;
	}
}
