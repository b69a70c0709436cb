package de.talvatia.security.license;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Base for license instance payloads. The type is fixed at construction, and getData and getParams
 * encode the same fields in two forms.
 */
public abstract class AbstractAuthInstance {
	private Authentication.AuthInstanceType type = null;
	
	protected AbstractAuthInstance( Authentication.AuthInstanceType type ) {
		this.type = type;
	}

	public Authentication.AuthInstanceType getType() {
		return type;
	}

	// return the content of the instance extension
	public abstract ByteBuffer getData();
	
	// return the parameter of the instance extension
	public abstract List<String> getParams();
}
