package de.talvatia.bootloader.model.dfuae;

import de.talvatia.bootloader.model.FileFormatException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

/**
 * This class reads an complete "Dfu" file and extracts all data.
 * 
 */
public class DfuAeFile {

	/**
	 * Files of this length or longer are ignored by the File constructor.
	 */
	private static final int	DFU_FileSizeMax	= 2000000;	// maximum file size for processing
	private static final int	DFU_ImageSizeMin	= 1;
	private static final int	DFU_ImageSizeMax	= 1024 * 1024 * 2;
	private boolean		bLoaded	= false;				//! False if configuration not loaded from file, else True.
	// DfuSe Prefix
	private final String		szSignature			= "DfuAe";	//!< static signature of Prefix

	private final byte			bVersion			= 0x3;	//!< version of Prefix (DfuAe version 3)
	// DfuAe File Prefix
	private int					dfuImageSize;				//!< total size of image including all sections
	private byte				bTargets;					//!< number of following Image Prefixes
	private List<DfuAeImage>		dfuImages			= new ArrayList<>(); //!< list of loaded Elements
	private short					bcdDevice;					//!< device version
	private short					idProduct;					//!< product id
	private short					idVendor;					//!< vendor id
	private final short			bcdDFU				= 0x11B;	//!< DFU specification id. Value: 0x11b
	// DfuAe Suffix
	private final String		ucDfuSignature		= "UFD";	//!< DFU Signature
	private final byte			bLength				= 16;	//!< Length of this section: 16 bytes
	private int					dwCRC;						//!< CRC32 over the whole image down to dwCRC

	/**
	 * constructor for reading a buffer of data <br>
	 * loads all data from buffer
	 * 
	 * @param data
	 * @throws FileFormatException
	 */
	public DfuAeFile(ByteBuffer data) throws FileFormatException {
		if (!readFromBuffer(data)) {
			throw new FileFormatException();
		}
	}

	/**
	 * constructor for loading configuration <br>
	 * loads all data from file
	 * 
	 * @param filename
	 * @throws FileFormatException
	 */
	public DfuAeFile(File filename) throws FileFormatException {
		// Returns without throwing; an unreadable or oversized file only leaves isbLoaded() false.
		if (filename == null || !filename.canRead()
				|| (filename.length() >= DFU_FileSizeMax)) {
			// filename is not readable
			return;
		}
		try {
			// Sized exactly to the file, because the CRC check covers the whole capacity minus the
			// trailing 4 bytes.
			ByteBuffer result = ByteBuffer.allocate((int) filename.length()).order(ByteOrder.LITTLE_ENDIAN);
			result.put(Files.readAllBytes(filename.toPath()));
			// Rewinds to position 0 so parsing starts at the signature.
			result.clear();
			readFromBuffer(result);
		} catch (IOException e) {
			return;
		}
	}

	/**
	 * constructs a new empty dfu file
	 * 
	 * @param idVendor
	 * @param idProduct
	 * @param bcdDevice
	 */
	public DfuAeFile(short idVendor, short idProduct, short bcdDevice) {
		this.idVendor = idVendor;
		this.idProduct = idProduct;
		this.bcdDevice = bcdDevice;
		// Fixed size with no images: 5 signature + 1 version + 4 size + 1 target count = 11, plus
		// the 16-byte suffix = 27.
		this.dfuImageSize = 27;
	}

	/**
	 * @return True if the data was loaded successfully, else False.
	 */
	public boolean isbLoaded() {
		return bLoaded;
	}

	/**
	 * @return total size of image including all sections
	 */
	public int getDfuImageSize() {
		return dfuImageSize;
	}

	/**
	 * @return number of following Image Prefixes
	 */
	public byte getbTargets() {
		return bTargets;
	}

	/**
	 * @return list of images
	 */
	public List<DfuAeImage> getDfuImages() {
		return dfuImages;
	}

	/**
	 * @return device version
	 */
	public short getBcdDevice() {
		return bcdDevice;
	}

	/**
	 * @return product id
	 */
	public short getIdProduct() {
		return idProduct;
	}

	/**
	 * @return vendor id
	 */
	public short getIdVendor() {
		return idVendor;
	}

	/**
	 * @return CRC32 of the file
	 */
	public int getDwCRC() {
		return dwCRC;
	}
	
	/**
	 * reads the file contents from the given buffer
	 * 
	 * @param data
	 * @return True if the data was loaded successfully, else False.
	 * @throws FileFormatException
	 */
	private boolean readFromBuffer(ByteBuffer data) throws FileFormatException {
		bLoaded = false; // init value of load success
		try {
			// Forces little-endian whatever order the caller's buffer had.
			data.order(ByteOrder.LITTLE_ENDIAN);
			byte[] szSig = new byte[szSignature.length()];
			data.get(szSig, 0, szSignature.length());
			if (!Arrays.equals(szSignature.getBytes("ISO-8859-1"), szSig)) {
				de.talvatia.application.Log.error("Wrong Signature!");
				return false;
			}
			if (bVersion != data.get()) {
				de.talvatia.application.Log.error("Wrong bVersion!");
				return false;
			}
			dfuImageSize = data.getInt();
			if ((dfuImageSize < DFU_ImageSizeMin)
					|| (dfuImageSize > DFU_ImageSizeMax)) {
				de.talvatia.application.Log.error("Image size out of range!");
				return false;
			}
			bTargets = data.get();

			// bTargets is a signed byte; counts above 127 read as negative and load no images.
			for (byte ui8 = 0; ui8 < bTargets; ++ui8) {
				dfuImages.add(new DfuAeImage(data));
			}
			// DFU Suffix
			bcdDevice = data.getShort();
			idProduct = data.getShort();
			idVendor = data.getShort();
			if (bcdDFU != data.getShort()) {
				de.talvatia.application.Log.error("Wrong bcdDFU!");
				return false;
			}
			byte[] ucDfuSig = new byte[ucDfuSignature.length()];
			data.get(ucDfuSig, 0, ucDfuSignature.length());
			if (!Arrays.equals(ucDfuSignature.getBytes("ISO-8859-1"), ucDfuSig)) {
				de.talvatia.application.Log.error("Wrong DFU Signature!");
				return false;
			}
			if (bLength != data.get()) {
				de.talvatia.application.Log.error("Wrong bLength!");
				return false;
			}
			dwCRC = data.getInt();
			// check CRC
			CRC32 crc = new CRC32();
			crc.reset();
			// clear() rewinds to 0 and resets the limit. The CRC covers every byte but the last 4,
			// so the stored CRC must be the buffer's final field.
			data.clear();
			byte[] dataArray = new byte[data.capacity() - 4];

			data.get(dataArray);

			crc.update(dataArray);
			// -v - 1 equals ~v in two's complement, so the stored value is the bitwise complement
			// of the plain CRC32, cut to 32 bits; a CRC of 0x12345678 is stored as 0xEDCBA987.
			int checksum = (int) (~0L & ((-crc.getValue()) - 1));
			if (checksum != dwCRC) {
				de.talvatia.application.Log.error("DFUAE CRC mismatch!");
				return false;
			}

			bLoaded = true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return bLoaded;
	}

	/**
	 * add a new image to the dfu file
	 * 
	 * @param image
	 */
	public void addImage(DfuAeImage image) {
		dfuImages.add(image);
		// The image count is held in one signed byte.
		bTargets = (byte) dfuImages.size();
		// Keeps writeToBuffer's allocation exact; an empty file with one fresh image grows from 27
		// to 27 + 282 + 0 = 309.
		dfuImageSize += image.getPrefixSize() + image.getDwTargetSize();
	}

	/**
	 * write this dfu file to a bytebuffer
	 * 
	 * @return the buffer holding the complete file
	 */
	public ByteBuffer writeToBuffer() {
		// The content must fill this buffer exactly: the CRC is taken over all but the last 4
		// bytes and then written at the current position.
		ByteBuffer buffer = ByteBuffer.allocate(dfuImageSize).order(ByteOrder.LITTLE_ENDIAN);

		try {
			buffer.put(this.szSignature.getBytes("ISO-8859-1"));
			buffer.put(bVersion);
			buffer.putInt(dfuImageSize);
			buffer.put(bTargets);
			for (DfuAeImage image : dfuImages) {
				image.writeToBuffer(buffer);
			}
			buffer.putShort(bcdDevice);
			buffer.putShort(idProduct);
			buffer.putShort(idVendor);
			buffer.putShort(bcdDFU);
			buffer.put(ucDfuSignature.getBytes("ISO-8859-1"));
			buffer.put(bLength);
			CRC32 crc = new CRC32();
			crc.reset();
			// After reading capacity - 4 bytes the position sits at capacity - 4, so putInt puts
			// the CRC in the last 4 bytes.
			buffer.clear();
			byte[] dataArray = new byte[buffer.capacity() - 4];
			buffer.get(dataArray);
			crc.update(dataArray);
			dwCRC = (int) (~0L & ((-crc.getValue()) - 1));
			buffer.putInt(dwCRC);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return buffer;
	}

}
