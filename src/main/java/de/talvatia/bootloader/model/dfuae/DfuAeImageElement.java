package de.talvatia.bootloader.model.dfuae;

import de.talvatia.bootloader.model.FileFormatException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class holds a single element of a target image: its start address,
 * its size and its data.
 */
public class DfuAeImageElement {
	private boolean			bLoaded	= false;			//! False if configuration not loaded from file, else True.
	// DfuSeElement
	private int	dwElementAddress;			//!< start address
	private int	dwElementSize;				//!< size
	private ByteBuffer data;

	/**
	 * constructor for reading a buffer of data <br>
	 * loads all data from buffer
	 * 
	 * @param data
	 * @throws FileFormatException
	 */
	public DfuAeImageElement(ByteBuffer data) throws FileFormatException {
		if (!readFromBuffer(data)) {
			throw new FileFormatException();
		}
	}

	/**
	 * constructor for creation <br>
	 * creates an element holding the given data
	 * 
	 * @param elementAddress
	 * @param data
	 */
	public DfuAeImageElement(int elementAddress, ByteBuffer data){
		this.dwElementAddress = elementAddress;
		// Uses capacity, not remaining(), so the whole buffer becomes element data.
		this.dwElementSize = data.capacity();
		this.data = data;
	}

	/**
	 * @return True if the data was loaded successfully, else False.
	 */
	public boolean isbLoaded() {
		return bLoaded;
	}

	/**
	 * @return the dwElementAddress
	 */
	public int getDwElementAddress() {
		return dwElementAddress;
	}

	/**
	 * @return the dwElementSize
	 */
	public int getDwElementSize() {
		return dwElementSize;
	}

	/**
	 * @return the element data
	 */
	public ByteBuffer getData() {
		return data;
	}

	/**
	 * @return True if the data was loaded successfully, else False.
	 * @throws FileFormatException
	 */
	private boolean readFromBuffer(ByteBuffer data) throws FileFormatException {
		bLoaded = false; // init value of load success

		// DfuAeSE Element
		this.dwElementAddress = data.getInt();
		this.dwElementSize = data.getInt();
		// fill data into property
		if(this.dwElementSize >= 0 && this.dwElementSize <= data.remaining()){
			this.data = ByteBuffer.allocate(dwElementSize).order(ByteOrder.LITTLE_ENDIAN);
			int len = data.limit();			
			// Narrowing the limit makes put copy exactly dwElementSize bytes and advance the
			// source past them; the original limit is restored afterwards.
			data.limit(data.position() + dwElementSize);
			this.data.put(data);
			
			data.limit(len);
			
			bLoaded = true;
		}

		return bLoaded;
	}
	
	protected boolean writeToBuffer(ByteBuffer buffer) {		
		buffer.putInt(dwElementAddress);
		buffer.putInt(dwElementSize);
		// After reading, the position sits at the end of the data; clear() rewinds so the whole
		// element is written.
		data.clear();
		buffer.put(data);
		return true;
	}
}
