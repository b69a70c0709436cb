package de.talvatia.bootloader.model.dfuse;

import de.talvatia.application.Log;
import de.talvatia.bootloader.model.FileFormatException;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One DfuSe target: a fixed 274-byte prefix followed by dwNbElements elements read from the same
 * buffer.
 */
public class DfuSeImage {

	private boolean bLoaded= false;
	
	// DfuSe Target Prefix
	private final String szSignature = "Target";
	private byte bAlternateSetting;		// 0x00 default
	private int bTargetNamed;			// 0x00 none
	private String szTargetName;
	
	private int dwTargetSize;			// Total of all DfuSeImageElement's
	private int dwNbElements;			// Number of elements in the below list
	private final List<DfuSeImageElement> elements= new ArrayList<>();
	
	public boolean isbLoaded() {
		return bLoaded;
	}


	public byte getbAlternateSetting() {
		return bAlternateSetting;
	}


	public int getbTargetNamed() {
		return bTargetNamed;
	}


	public String getSzTargetName() {
		return szTargetName;
	}


	public int getDwTargetSize() {
		return dwTargetSize;
	}


	public int getDwNbElements() {
		return dwNbElements;
	}

	
	public List<DfuSeImageElement> getElements() {
		return elements;
	}


	/**
	 * Create a new image using given buffer
	 * 
	 * @param buffer
	 * @throws FileFormatException
	 */
	public DfuSeImage(ByteBuffer buffer) throws FileFormatException {
		if (!readFromBuffer(buffer)) {
			throw new FileFormatException();
		}
	}

	
	private boolean readFromBuffer(ByteBuffer buffer) throws FileFormatException {

		bLoaded= false;
		
		try {
			// The start position lets the fixed-size prefix be skipped whether or not a name was
			// read.
			int pos= buffer.position();
			// Check Prefix
			byte[] pSig= new byte[DfuSeImage.this.szSignature.length()];
			buffer.get(pSig,0,szSignature.length());
			if (!Arrays.equals(szSignature.getBytes("ISO-8859-1"),pSig)) {
				Log.error("Wrong Target Signature!");
				return false;
			}
			
			bAlternateSetting= buffer.get();
			bTargetNamed= buffer.getInt();
			if (0!=bTargetNamed) {
				byte[] sTargetName= new byte[255];
				buffer.get(sTargetName,0,255);
				// Trailing zero bytes are padding, not part of the name.
				szTargetName= new String(sTargetName,"ISO-8859-1").replaceFirst("\\x00+\\z","");
			}
			
			// The prefix is 6 signature + 1 alternate + 4 named + 255 name + 4 size + 4 count =
			// 274 bytes, so pos+266 points at dwTargetSize.
			buffer.position(pos+274-8);	// 274 byte prefix without target size and element count
			
			dwTargetSize= buffer.getInt();
			dwNbElements= buffer.getInt();
			// Every element needs at least 8 bytes, so 80 remaining bytes allow at most 10
			// elements.
			if (dwNbElements<0 || dwNbElements>buffer.remaining()/8) {	// each element has an 8 byte prefix
				Log.error("Element count out of range!");
				return false;
			}
			for (int i=0; i<dwNbElements; i++) {
				DfuSeImageElement e= new DfuSeImageElement(buffer);
				elements.add(e);
			}
			
			bLoaded= true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return bLoaded;
	}
	
	/**
	 * Calculates the start address of the image data as the lowest element address.
	 * 
	 * @return start address of the image data
	 * @throws FileFormatException
	 */
	public int getStartAddress() throws FileFormatException {
		// Addresses compare as signed ints, so values from 0x80000000 upward sort below lower
		// addresses.
		if (0<elements.size()) {

			int top= Integer.MAX_VALUE;
			int bottom= Integer.MIN_VALUE;

			for (DfuSeImageElement e : elements) {
				top= Math.min(top, e.getDwElementAddress());
				bottom= Math.max(bottom, e.getDwElementAddress()+e.getDwElementSize());
			}
			return top;
		}
		// An image without elements has no start address.
		throw new FileFormatException();
	}

	/**
	 * Calculates the size of the image data from the lowest element address
	 * to the end of the highest element.
	 * 
	 * @return size of image data starting at start address
	 * @throws FileFormatException
	 */
	public int getSize() throws FileFormatException {
		if (0<elements.size()) {

			int top= Integer.MAX_VALUE;
			int bottom= Integer.MIN_VALUE;

			for (DfuSeImageElement e : elements) {
				top= Math.min(top, e.getDwElementAddress());
				bottom= Math.max(bottom, e.getDwElementAddress()+e.getDwElementSize());
			}
			// Gaps are included: elements at 0x08000000 (size 0x100) and 0x08000400 (size 0x200)
			// give 0x08000600-0x08000000 = 0x600.
			return bottom-top;
		}
		throw new FileFormatException();
	}
}
