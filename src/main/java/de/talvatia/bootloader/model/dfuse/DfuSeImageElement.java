/*
 * Reads one DfuSe target element from the caller's buffer: an address, a size, then that many
 * payload bytes copied into its own little-endian buffer, leaving the caller at the next element.
 */
package de.talvatia.bootloader.model.dfuse;

import de.talvatia.bootloader.model.FileFormatException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DfuSeImageElement {
	
	private boolean bLoaded= false;
	
	// DfuSe Target Element Prefix
	private int dwElementAddress;
	private int dwElementSize;
	private ByteBuffer data;
	
	
	public boolean isbLoaded() {
		return bLoaded;
	}


	public int getDwElementAddress() {
		return dwElementAddress;
	}


	public int getDwElementSize() {
		return dwElementSize;
	}


	public ByteBuffer getData() {
		return data;
	}


	public DfuSeImageElement(ByteBuffer buffer) throws FileFormatException {
		if (!readFromBuffer(buffer)) {
			throw new FileFormatException();
		}
	}
	
	
	private boolean readFromBuffer(ByteBuffer buffer) throws FileFormatException {

		bLoaded= false;
		
		// DfuSe Target Element Prefix
		dwElementAddress= buffer.getInt();
		dwElementSize= buffer.getInt();
		// A negative size or one past the remaining bytes makes the constructor throw
		// FileFormatException.
		if (0<=dwElementSize && dwElementSize<=buffer.remaining()) {
			data= ByteBuffer.allocate(dwElementSize).order(ByteOrder.LITTLE_ENDIAN);
			int ipos= buffer.limit();
			// The narrowed limit makes put copy just the payload: at position 10 with size 3,
			// bytes 10 to 12.
			buffer.limit(buffer.position()+dwElementSize);
			data.put(buffer);
			buffer.limit(ipos);
			bLoaded= true;
		}
		return bLoaded;
	}
}
