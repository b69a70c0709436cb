package de.talvatia.bootloader.model.dfuse;

import de.talvatia.application.Log;
import de.talvatia.bootloader.model.FileFormatException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

/**
 * DfuSeFile 
 * Represents the contents of a binary dfuse file
 *
 */
public class DfuSeFile {
	// Loaded state
	private boolean bLoaded= false;
	
	// DfuSe Prefix
	private final String szSignature = "DfuSe";
	private final byte bVersion = 1; 		// Expected file format version
	private int dfuImageSize;			// Size of all images and suffix without DFU header
	private byte bTargets;				// Number of images
	private List<DfuSeImage> dfuImages= new ArrayList<>();
	
	// DFU Suffix
	private short bcdDevice;			// Firmware version containing the DFU file
	private short idProduct;			// Product Id for flash file
	private short idVendor;				// Vendor Id for flash file
	private final short bcdDFU = 0x011a;			// Expected DFU spec version
	private final String ucDfuSignature = "UFD";
	private final byte bLength = 0x10;				// size of DFU suffix
	private int dwCRC;			// CRC for all data of the DFU File
	
	private static final int DFU_FileSizeMax = 2000*1000;	// Max file size 2 MB
	private static final int DFU_ImageSizeMin = 1;			// Smaller size makes no sense
	private static final int DFU_ImageSizeMax = 0x200000;	// Max image size in file
	
	public boolean isbLoaded() {
		return bLoaded;
	}


	public int getDfuImageSize() {
		return dfuImageSize;
	}


	public byte getbTargets() {
		return bTargets;
	}


	public List<DfuSeImage> getDfuImages() {
		return dfuImages;
	}


	public short getBcdDevice() {
		return bcdDevice;
	}


	public short getIdProduct() {
		return idProduct;
	}


	public short getIdVendor() {
		return idVendor;
	}


	public int getDwCRC() {
		return dwCRC;
	}


	/**
	 * Create a new DFU file from given buffer
	 * 
	 * @param buffer
	 * @throws FileFormatException
	 */
	public DfuSeFile(ByteBuffer buffer) throws FileFormatException {
		if (!readFromBuffer(buffer)) {
			throw new FileFormatException();
		}
	}
	
	public DfuSeFile(File f) throws FileFormatException {
		if (null!=f && f.canRead() && f.length()<DFU_FileSizeMax) {
			try {
				// Allocated at the exact file length, which the size check keeps under 2,000,000
				// bytes, so the int cast cannot overflow.
				ByteBuffer buffer= ByteBuffer.allocate((int)f.length()).order(ByteOrder.LITTLE_ENDIAN);
				buffer.put(Files.readAllBytes(f.toPath()));
				// clear() resets position to 0 and limit to capacity so parsing starts at the
				// first byte.
				buffer.clear();
				// Any failure here leaves bLoaded false instead of throwing, so callers must check
				// isbLoaded().
				readFromBuffer(buffer);
			} catch (IOException | BufferUnderflowException | IllegalArgumentException e) {
			}
		}
	}
	
	
	private boolean readFromBuffer(ByteBuffer buffer) throws FileFormatException {
	
		// Reset first so a parse that returns early always reports not loaded.
		bLoaded= false;
		
		try {
			// All multi-byte fields are little-endian; this also changes the order of the caller's
			// buffer.
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			
			// Check Prefix
			byte[] pSig= new byte[DfuSeFile.this.szSignature.length()];
			buffer.get(pSig,0,szSignature.length());
			// ISO-8859-1 maps each char to one byte, so the array lengths match the signature
			// length.
			if (!Arrays.equals(szSignature.getBytes("ISO-8859-1"),pSig)) {
				Log.error("Wrong Signature!");
				return false;
			}
			if (bVersion!=buffer.get()) {
				Log.error("Wrong bVersion!");
				return false;
			}
			dfuImageSize= buffer.getInt();
			// Accepted range is 1 to 0x200000 (2 MiB).
			if (dfuImageSize<DFU_ImageSizeMin || dfuImageSize>DFU_ImageSizeMax) {
				Log.error("Image size out of range!");
				return false;
			}
			bTargets= buffer.get();
			for (byte i=0; i<bTargets; i++) {
				// Each image consumes its own bytes, so the suffix is read right after the last
				// image.
				DfuSeImage image= new DfuSeImage(buffer);
				dfuImages.add(image);
			}
			
			// Check Footer
			bcdDevice= buffer.getShort();
			idProduct= buffer.getShort();
			idVendor= buffer.getShort();
			int bcdDFUIn= buffer.getShort();
			if (bcdDFU!=bcdDFUIn) {
				Log.error("Wrong bcdDFU!");
				return false;
			}
			byte[] pUfd= new byte[DfuSeFile.this.ucDfuSignature.length()];
			buffer.get(pUfd,0,ucDfuSignature.length());
			if (!Arrays.equals(ucDfuSignature.getBytes("ISO-8859-1"),pUfd)) {
				Log.error("Wrong DFU Signature!");
				return false;
			}
			if (bLength!=buffer.get()) {
				Log.error("Wrong bLength!");
				return false;
			}
			dwCRC= buffer.getInt();
			CRC32 crc32= new CRC32();
			crc32.reset();
			// clear() widens the view to the whole buffer, so the CRC covers every byte except the
			// trailing 4-byte dwCRC, which must be the last bytes of the buffer.
			buffer.clear(); // After clear() - including crc at the end! 
			// Calculate CRC
			byte[] baCrc= new byte[buffer.capacity()-4];
			buffer.get(baCrc);
			crc32.update(baCrc);
			// -x-1 equals ~x, so this is the CRC-32 without its final inversion, masked to 32
			// bits; for example, 0x12345678 becomes 0xEDCBA987.
			int test= (int) (0xFFFFFFFFl & (-crc32.getValue()-1));
			if (test!=dwCRC) {
				Log.error("DFU CRC mismatch!");
				return false;
			}
			
			bLoaded= true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return bLoaded;
	}
}
