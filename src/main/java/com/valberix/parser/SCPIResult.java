/*
 * Holds one command result: nothing, a string, or a float or double buffer. The type tag decides
 * which field getValue, toByteBuffer and toString read. Array results become little-endian bytes
 * wrapped in a SCPI definite-length block: '#', the digit count, the byte count, then the data.
 */
package com.valberix.parser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;

public class SCPIResult {

	public enum ResultType {
		None,
		String,
		FloatArray,
		DoubleArray		
	}

	private ResultType type;

	private String stringValue;
	private FloatBuffer floatArray;
	private DoubleBuffer doubleArray;

	public SCPIResult() {
		type = ResultType.None;
	}

	public SCPIResult(String value) {
		type = ResultType.String;
		stringValue = value;
	}

	public SCPIResult(FloatBuffer value) {
		type = ResultType.FloatArray;
		floatArray = value;
	}
	
	public SCPIResult(DoubleBuffer value) {
		type = ResultType.DoubleArray;
		doubleArray = value;
	}

	public ResultType getType() {
		return type;
	}

	public Object getValue() {
		switch (type) {		
		case String:
			return stringValue;
		case FloatArray:
			return floatArray;
		case DoubleArray:
			return doubleArray;
		case None: 
			break;
		default:
			break;		
		}
		return null;
	}

	/**
	 * Counts the bytes that toSCPIBlock builds from limit() data bytes; for 1200 bytes the header
	 * is "#41200", so the result is 1+1+4+1200 = 1206.
	 */
	public static int getSCPIBlockLength(ByteBuffer value) {
		int n = value.limit();
		String limitStr  = Integer.toString(n);
		String nWidthStr = Integer.toString(limitStr.length());

		// Total length of SCPI header (magic + width + length) plus the data
		int length = 1 + nWidthStr.length() + limitStr.length() + n;
		return length;
	}
	
	/**
	 * Writes the header, then every source byte from 0 to the limit, since rewind resets the
	 * source position. The returned buffer is not flipped, so its position sits at the end and its
	 * content is read through array().
	 */
	public static ByteBuffer toSCPIBlock(ByteBuffer value) {
		// Create SCPI header for byte buffer 
		// Grab length of byte array
		int n = value.limit();
		String nStr = Integer.toString(n);

		// Grab string size of length of binary data
		int nSize = nStr.length();
		String nSizeStr = Integer.toString(nSize);

		// Prepare response from SCPI block header with binary data
		ByteBuffer result = ByteBuffer.allocate(getSCPIBlockLength(value)).order(ByteOrder.LITTLE_ENDIAN);
		result.put((byte)'#');
		result.put(nSizeStr.getBytes(StandardCharsets.ISO_8859_1));
		result.put(nStr.getBytes(StandardCharsets.ISO_8859_1));
		result.put(value.rewind());		
		return result;
	}

	/**
	 * Copies an array result from its start into a new little-endian byte buffer; the views share
	 * that order, and the returned buffer's position stays 0. A None result yields null.
	 */
	public ByteBuffer toByteBuffer() {			
		ByteBuffer value = null;
		
		switch (type) {
		case DoubleArray:
			doubleArray.rewind();		
			value = ByteBuffer.allocate(doubleArray.limit() * Double.BYTES).order(ByteOrder.LITTLE_ENDIAN);												
			value.asDoubleBuffer().put(doubleArray);		
			break;
		case FloatArray:
			floatArray.rewind();		
			value = ByteBuffer.allocate(floatArray.limit() * Float.BYTES).order(ByteOrder.LITTLE_ENDIAN);												
			value.asFloatBuffer().put(floatArray);
			break;
		case None:
			break;
		case String:
			value = ByteBuffer.wrap(stringValue.getBytes(StandardCharsets.ISO_8859_1));
			break;
		default: 
			break;		
		}
		return value;
	}	

	@Override
	public String toString() {
		String value = null;

		switch (type) {
		case DoubleArray:
		case FloatArray:
			// ISO-8859-1 maps each byte to one char, so the binary block survives as text.
			return new String(SCPIResult.toSCPIBlock(toByteBuffer()).array(), StandardCharsets.ISO_8859_1);
		case None:
			break;

		case String:
			value = stringValue;
			break;

		default:
			break;		
		}
		return value;
	}

}
