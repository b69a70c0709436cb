/*
 * Key derivation choices for KeyGenerator.generateKey; AuthCipherKey stores them by ordinal, so
 * their order matters.
 */
package de.talvatia.security;

public enum PBKeyGeneration {
	NONE,
	PBEWithMD5AndDES,
	PBKDF2WithHmacSHA1,
	PBKDF2WithHmacSHA256
}
