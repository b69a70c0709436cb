package de.talvatia.bootloader.model.dfuae;

import de.talvatia.bootloader.model.FileFormatException;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * This class handles one "Target Image Prefix". It initialices itself with the
 * the information, that is included in the "Target Image Prefix" and
 * facilitates access to the contained data.
 */
public class DfuAeImage {
	private boolean			bLoaded				= false;	//! False if configuration not loaded from file, else True.
	// DfuSe Prefix
	private final String		szSignature			= "Target";	//!< static signature of Prefix
	private byte				bAlternateSetting;			//!< Alternate Setting for Target. Can be necessary if
															// multiple binary images will be generated for the same
															// platform. 0: no alternate setting.
	private byte				bTargetNamed;				//!< Target Name used or not
	private final byte			bTargetVersion		= 1;	//!< version of prefix
	/**
	 * Reserved bytes are read into this array and written back unchanged.
	 */
	private byte[]				bReserved			= new byte[2];
	// Target Prefix
	private String				szTargetName;				//!< Target Name
	private int					dwTargetSize;				//!< Size of image without prefix
	private int					dwTargetCRC;				//!< CRC of image without prefix
	private int					dwNbSupplements;			//!< Number of additional supplementary images
	private int					dwNbElements;				//!< Number of following Elements
	private final List<DfuAeAbstractImageSupplement>	supplements			= new ArrayList<DfuAeAbstractImageSupplement>(); //!< list of supplements
	private final List<DfuAeImageElement>	elements			= new ArrayList<DfuAeImageElement>(); //!< list of loaded
																			// Elements

	private DfuAeImageSupplementMeta _internalMeta = new DfuAeImageSupplementMeta();
	/**
	 * Stays null unless a key and IV are given; addSourceElement encrypts only when it is set.
	 */
	private CBCBlockCipher	cbc					= null;

	/**
	 * Created only by the creation constructor. calcCRC keeps updating it, so dwTargetCRC covers
	 * all source data added so far, in order. addSourceElement therefore needs an image built with
	 * that constructor.
	 */
	private CRC32			_crc;										//!< a CRC helper
	

	/**
	 * constructor for reading a buffer of data <br>
	 * loads all data from buffer <br>
	 * Properties are located in the same order as in the bytes stream, so in
	 * case of changing protocol it's very easy to check, if all data is processed correctly.
	 * 
	 * @param data
	 * @throws FileFormatException
	 */
	public DfuAeImage(ByteBuffer data) throws FileFormatException {
		if (!readFromBuffer(data)) {
			throw new FileFormatException();
		}
	}

	/**
	 * constructor for creation <br>
	 * creates an empty target image
	 * 
	 * @param name
	 * @param key
	 * @param iv
	 */
	public DfuAeImage(String name, byte[] key, byte[] iv) {
		// DfuSE Prefix
		this.bAlternateSetting = (byte) 0;
		// Always named, so writeToBuffer emits the 255-byte name field that getPrefixSize()
		// counts.
		this.bTargetNamed = (byte) 1;
		// Target Prefix
		this.szTargetName = name;
		this.dwTargetSize = 0;

		// store key length in the internal meta data
		if (key != null) {
			_internalMeta.bKeyLength = (byte) key.length;
		} else {
			_internalMeta.bKeyLength = 0;
		}
		initCRC();
		
		// Encryption needs both; with only one of them elements are stored as given.
		if (key != null && iv != null) {
			initCipher(key, iv);
		}
	}

	/**
	 * @return True if the data was loaded successfully, else False.
	 */
	public boolean isbLoaded() {
		return bLoaded;
	}

	// DfuAeSE Prefix ============================================
	/**
	 * @return the bAlternateSetting Alternate Setting for Target. Can be
	 *         necessary if multiple binary images will be generated for the
	 *         same platform. 0: no alternate setting.
	 */
	public byte getbAlternateSetting() {
		return bAlternateSetting;
	}

	/**
	 * @return the bTargetNamed Target Name used or not
	 */
	public byte getbTargetNamed() {
		return bTargetNamed;
	}

	// Target Prefix ============================================
	/**
	 * @return the szTargetName
	 */
	public String getSzTargetName() {
		return szTargetName;
	}

	/**
	 * @return the dwTargetSize Size of image without prefix
	 */
	public int getDwTargetSize() {
		return dwTargetSize;
	}

	/**
	 * @return the dwTargetCRC CRC of image without prefix
	 */
	public int getDwTargetCRC() {
		return dwTargetCRC;
	}

	/**
	 * @return the dwNbElements Number of following Elements
	 */
	public int getDwNbElements() {
		return dwNbElements;
	}

	/**
	 * @return the elements
	 */
	public List<DfuAeImageElement> getElements() {
		return elements;
	}

	public List<DfuAeAbstractImageSupplement> getSupplements() {
		return supplements;
	}
	
	/**
	 * An exact serial match wins; otherwise a META with serial 0 serves as fallback; null if
	 * neither exists.
	 */
	public DfuAeImageSupplementMeta getMetaSupplement(int serial) {
		for (DfuAeAbstractImageSupplement supplement : supplements) {
			if (supplement != null && supplement.getDwSupplementType().equals(DfuAeAbstractImageSupplement.SupplementType.META)
					&& supplement instanceof DfuAeImageSupplementMeta) {
				DfuAeImageSupplementMeta meta = (DfuAeImageSupplementMeta) supplement;
				if (meta.dwSerial == serial) {
					return meta;
				}
			}
		}
		for (DfuAeAbstractImageSupplement supplement : supplements) {
			if (supplement != null && supplement.getDwSupplementType().equals(DfuAeAbstractImageSupplement.SupplementType.META)
					&& supplement instanceof DfuAeImageSupplementMeta) {
				DfuAeImageSupplementMeta meta = (DfuAeImageSupplementMeta) supplement;
				if (meta.dwSerial == 0) {
					return meta;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the first IV supplement; there is no per-serial lookup.
	 */
	public DfuAeImageSupplementIv getIvSupplement() {
		for (DfuAeAbstractImageSupplement supplement : supplements) {
			if (supplement != null && supplement.getDwSupplementType().equals(DfuAeAbstractImageSupplement.SupplementType.IV)
					&& supplement instanceof DfuAeImageSupplementIv) {
				return (DfuAeImageSupplementIv) supplement;
			}
		}
		return null;
	}
	
	/**
	 * Same lookup rule as getMetaSupplement: exact serial first, then serial 0, else null.
	 */
	public DfuAeImageSupplementMac getMacSupplement(int serial) {
		for (DfuAeAbstractImageSupplement supplement : supplements) {
			if (supplement != null && supplement.getDwSupplementType().equals(DfuAeAbstractImageSupplement.SupplementType.MAC)
					&& supplement instanceof DfuAeImageSupplementMac) {
				DfuAeImageSupplementMac mac = (DfuAeImageSupplementMac) supplement;
				if (mac.getDwSerial() == serial) {
					return mac;
				}
			}
		}
		for (DfuAeAbstractImageSupplement supplement : supplements) {
			if (supplement != null && supplement.getDwSupplementType().equals(DfuAeAbstractImageSupplement.SupplementType.MAC)
					&& supplement instanceof DfuAeImageSupplementMac) {
				DfuAeImageSupplementMac mac = (DfuAeImageSupplementMac) supplement;
				if (mac.getDwSerial() == 0) {
					return mac;
				}
			}
		}
		return null;
	}
	
	/**
	 * Same lookup rule as getMetaSupplement: exact serial first, then serial 0, else null.
	 */
	public DfuAeImageSupplementKey getKeySupplement(int serial) {
		for (DfuAeAbstractImageSupplement supplement : supplements) {
			if (supplement != null && supplement.getDwSupplementType().equals(DfuAeAbstractImageSupplement.SupplementType.KEY)
					&& supplement instanceof DfuAeImageSupplementKey) {
				DfuAeImageSupplementKey key = (DfuAeImageSupplementKey) supplement;
				if (key.getDwSerial() == serial) {
					return key;
				}
			}
		}
		for (DfuAeAbstractImageSupplement supplement : supplements) {
			if (supplement != null && supplement.getDwSupplementType().equals(DfuAeAbstractImageSupplement.SupplementType.KEY)
					&& supplement instanceof DfuAeImageSupplementKey) {
				DfuAeImageSupplementKey key = (DfuAeImageSupplementKey) supplement;
				if (key.getDwSerial() == 0) {
					return key;
				}
			}
		}
		return null;
	}

	public DfuAeImageSupplementMeta getInternalMeta() {
		return _internalMeta;
	}
	
	/**
	 * @return size of prefix of the complete image
	 */
	public int getPrefixSize() {
		// 6 signature + 1 alternate setting + 1 named flag + 1 version + 2 reserved + 255 name + 4
		// ints of 4 bytes = 282; an unnamed target has no name field, so 27.
		return bTargetNamed != 0 ? 282 : 27;
	}

	/**
	 * @return True if the data was loaded successfully, else False.
	 * @throws FileFormatException
	 */
	private boolean readFromBuffer(ByteBuffer data) throws FileFormatException {
		bLoaded = false; // init value of load success
		try {
			// DfuAeSE Prefix ============================================
			byte[] szSig = new byte[szSignature.length()];
			data.get(szSig, 0, szSignature.length());
			if (!Arrays.equals(szSignature.getBytes("ISO-8859-1"), szSig)) {
				de.talvatia.application.Log.error("Wrong Target Signature!");
				return false;
			}
			bAlternateSetting = data.get();
			bTargetNamed = data.get();
			if (bTargetVersion != data.get()) {
				de.talvatia.application.Log.error("Wrong Target Version!");
				return false;
			}
			data.get(bReserved);

			// Target Prefix ============================================
			if (bTargetNamed != 0) {
				// Fixed 255-byte field in ISO-8859-1, as writeToBuffer writes it; the zero padding
				// is dropped.
				byte[] targetName = new byte[255];
				data.get(targetName, 0, 255);
				this.szTargetName = new String(targetName, "ISO-8859-1").replaceFirst("\\x00+\\z", "");
			}
			this.dwTargetSize = data.getInt();
			this.dwTargetCRC = data.getInt();
			this.dwNbSupplements = data.getInt();
			this.dwNbElements = data.getInt();
			
			for (int ui8 = 0; ui8 < dwNbSupplements; ++ui8) {
				// Peeks at the size with an absolute read at position + 4, so factory() still
				// finds the header at the current position.
				if (data.remaining() < 8) {
					de.talvatia.application.Log.error("Supplement header missing!");
					return false;
				}
				int supplementSize = data.getInt(data.position() + 4);
				// The 8-byte header is not consumed yet, hence remaining() - 8; with 20 bytes
				// remaining the size may be at most 12.
				if ((supplementSize < 0) || (supplementSize > data.remaining() - 8)) {
					de.talvatia.application.Log.error("Supplement size out of range!");
					return false;
				}
				// Unknown types add a null entry, so the list length matches dwNbSupplements.
				supplements.add(DfuAeAbstractImageSupplement.factory(data));
			}
			
			for (int ui8 = 0; ui8 < dwNbElements; ++ui8) {
				elements.add(new DfuAeImageElement(data));
			}
			
			bLoaded = true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return bLoaded;
	}
	
	/**
	 * determine the start address of the image. Method searches the address
	 * within existing elements
	 * 
	 * @return the start address of the image.
	 * @throws FileFormatException
	 */
	public int getStartAddress() throws FileFormatException {
		// A positive start address in the internal metadata wins; otherwise the lowest element
		// address is used.
		if (_internalMeta.dwStart > 0) {
			return _internalMeta.dwStart;
		} else if (elements.size() > 0) {
			int startAddress = Integer.MAX_VALUE;
			int endAddress = Integer.MIN_VALUE;

			for (DfuAeImageElement element : elements) {
				startAddress = Math.min(startAddress, element.getDwElementAddress());
				endAddress = Math.max(endAddress,
						element.getDwElementAddress() + element.getDwElementSize());
			}
			return startAddress;
		}
		// Thrown when there is neither a metadata start nor any element.
		throw new FileFormatException();
	}

	/**
	 * determine the size of the image. Method searches start and end address
	 * within existing elements
	 * 
	 * @return the size of the image.
	 * @throws FileFormatException
	 */
	public int getSize() throws FileFormatException {
		// The span includes gaps: elements at 0x1000 (size 0x100) and 0x1200 (size 0x80) give
		// 0x1280 - 0x1000 = 0x280.
		if (_internalMeta.dwSize > 0) {
			return _internalMeta.dwSize;
		} else if (elements.size() > 0) {
			int startAddress = Integer.MAX_VALUE;
			int endAddress = Integer.MIN_VALUE;

			for (DfuAeImageElement element : elements) {
				startAddress = Math.min(startAddress, element.getDwElementAddress());
				endAddress = Math.max(endAddress,
						element.getDwElementAddress() + element.getDwElementSize());
			}
			return endAddress - startAddress;
		}
		throw new FileFormatException();
	}

	/**
	 * initializes the CRC
	 * 
	 * @see #calcCRC
	 */
	private void initCRC() {
		// INIT CRC
		_crc = new CRC32();
		_crc.reset();
	}

	/**
	 * calculates a CRC over the given bytebuffer
	 * 
	 * @return calculated CRC
	 */
	private int calcCRC(ByteBuffer data) {
		// array() covers the whole backing array whatever the position and limit. The buffer must
		// be array-backed and its array must hold exactly the element data. The running CRC is
		// returned uncomplemented, unlike the file CRC.
		data.clear();
		_crc.update(data.array());
		return (int) _crc.getValue();
	}

	/**
	 * inits the AES-CBC cipher with the given key and iv
	 */
	public void initCipher(byte[] key, byte[] iv) {
		cbc = new CBCBlockCipher(new AESEngine());

		cbc.init(true, new ParametersWithIV(new KeyParameter(key), iv));
	}

	/**
	 * add a new source element. <br>
	 * created element will automatically added to the image
	 * 
	 * @param elementAdress
	 *            the start address of the element
	 * @param data
	 *            the element data, encrypted if a cipher is set
	 */
	public void addSourceElement(int elementAdress, ByteBuffer data) {
		data.clear();
		dwTargetCRC = calcCRC(data);
		if (cbc != null) {
			ByteBuffer result = ByteBuffer.allocate(data.capacity()).order(ByteOrder.LITTLE_ENDIAN);

			// Encrypt data using chosen cipher
			for (int ui16 = 0; ui16 < data.capacity(); ui16 += 16) {
				cbc.processBlock(data.array(), ui16, result.array(), ui16);
			}
			addApplicableElement(new DfuAeImageElement(elementAdress, result));
		} else {
			addApplicableElement(new DfuAeImageElement(elementAdress, data));
		}
	}

	/**
	 * add a new element. <br>
	 * created element will automatically added to the image
	 * 
	 * @param element
	 *            the new element for the image
	 */
	public void addApplicableElement(DfuAeImageElement element) {
		elements.add(element);

		// correct internal data
		dwNbElements = elements.size();
		// The 8 bytes are the address and size ints that the element writes before its data; a
		// 256-byte element adds 264.
		dwTargetSize += element.getDwElementSize() + (2 * 4); // add element data + element header
		// Counts payload bytes only. Once positive, getSize() returns it instead of the element
		// address span.
		_internalMeta.dwSize += element.getDwElementSize(); // add inner data
	}

	public void addSupplement(DfuAeAbstractImageSupplement supplement) {
		supplements.add(supplement);
		// correct internal data
		dwNbSupplements = supplements.size();
		// The 8 bytes are the supplement's type and size header.
		dwTargetSize += supplement.getDwSupplementSize() + (2 * 4);
	}

	protected boolean writeToBuffer(ByteBuffer buffer) {
		try {
			buffer.put(szSignature.getBytes("ISO-8859-1"));
			buffer.put(bAlternateSetting);
			buffer.put(bTargetNamed);
			buffer.put(bTargetVersion);
			buffer.put(bReserved);
			if (bTargetNamed != 0) {
				byte[] targetName = new byte[255];
				Arrays.fill(targetName, (byte) 0);
				// Copies szTargetName.length() bytes, so the name must have at most 255 characters.
				// ISO-8859-1 uses one byte per character, so the byte and character counts match.
				System.arraycopy(szTargetName.getBytes("ISO-8859-1"), 0, targetName, 0,
						szTargetName.length());
				buffer.put(targetName);
			}

			buffer.putInt(dwTargetSize);
			buffer.putInt(dwTargetCRC);
			buffer.putInt(dwNbSupplements);
			buffer.putInt(dwNbElements);

			// Supplements go before elements, matching the read order in readFromBuffer.
			for (DfuAeAbstractImageSupplement supplement : supplements) {
				supplement.writeToBuffer(buffer);
			}
			for (DfuAeImageElement element : elements) {
				element.writeToBuffer(buffer);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return true;
	}
}
