/*
 * Computes a standard CRC32 over byte arrays or the backing array of a ByteBuffer, returning its
 * 32 bits as a signed int.
 */
package de.talvatia.common;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

/**
 * CRC
 * CRC32 helper methods.
 * 
 *
 */
public class CRC {

	public static int calcCRC(byte[] data, int offset, int len) {
		  CRC32 crc32= new CRC32();
		  crc32.reset();
		  crc32.update(data, offset, len);
		  return (int)crc32.getValue();
	}
	
	
	public static int calcCRC(byte[] data) {
		return calcCRC(data,0,data.length);
	}

	
	public static int calcCRC(ByteBuffer buffer) {
		// clear only resets position and limit, so the full capacity is summed whatever the
		// buffer's limit was.
		buffer.clear();
		return calcCRC(buffer.array(),0,buffer.capacity());
	}

	
	public static int calcCRC(ByteBuffer buffer, int offset, int len) {
		buffer.clear();
		return calcCRC(buffer.array(),offset,len);
	}

	
}
