package de.talvatia.bootloader.model.dfuae;

import java.nio.ByteBuffer;

/**
 * This abstract class holds all data that is avaliable in "Dfu" files for a
 * single supplement within a supplement section from the "Target Image Prefix".
 * It must be the base class for all supplement types.
 */
public abstract class DfuAeAbstractImageSupplement {
	private SupplementType dwSupplementType; //!< supplement type identifier
	private int dwSupplementSize; //!< size of supplement data without this header.

	/**
	 * Static supplement type identifier
	 * Indicates the supplement type. This element will determine the next
	 * element in the structure.
	 */
	public enum SupplementType {
		/**
		 * Ordinals are the type codes in the file: UNKNOWN is 0, META 1, DEPENDENCY 2, IV 3, MAC
		 * 4, KEY 5. factory() maps codes through values() and writeToBuffer writes ordinal(), so
		 * reordering or inserting constants changes the format.
		 */
		UNKNOWN, //!< supplement type unknown
		META, //!< supplement type meta
		DEPENDENCY, //!< supplement type dependency
		IV, //!< supplement type initial IV
		MAC, //!< supplement type message digest
		KEY, //!< supplementary key
	}

	/**
	 * constructor for loading configuration <br>
	 * loads all common data for each release format
	 * 
	 * @param dwSupplementType
	 *            : supplement type identifier Indicates the supplement type.
	 *            This element will determine the next element in the structure.
	 * @param dwSupplementSize
	 *            : size of supplement data without this header.
	 */
	protected DfuAeAbstractImageSupplement(SupplementType dwSupplementType,
			int dwSupplementSize) {
		this.dwSupplementType = dwSupplementType;
		this.dwSupplementSize = dwSupplementSize;
	}

	/**
	 * static function to create a derived object depending on the data for the
	 * image supplement <br>
	 * function will read all needed data from the buffer and set the position
	 * right behind the supplement.
	 * 
	 * @param data
	 * @return NULL in case of failure. the object otherwise
	 */
	public static DfuAeAbstractImageSupplement factory(ByteBuffer data) {
		// Stays null for UNKNOWN and out-of-range codes, so the caller gets a null entry while the
		// buffer still moves past that payload.
		DfuAeAbstractImageSupplement res = null;

		SupplementType type = SupplementType.UNKNOWN;
		/* Intermediate variables to read image supplement type and size */
		int image_suppl_Type = 0;
		int image_suppl_Size = 0;

		// The 8-byte header is two 32-bit ints in the buffer's byte order: type code, then payload
		// size without the header.
		image_suppl_Type = data.getInt(); // get image supplement type
		// DW_IMAGE_SUPPLEMENT_TYPE.
		image_suppl_Size = data.getInt(); // get image supplement size
		// DW_IMAGE_SUPPLEMENT_DATA_SIZE.

		// check type
		if ((image_suppl_Type >= 0)
				&& (image_suppl_Type < SupplementType.values().length)) {
			// create supplement specifc object
			type = SupplementType.values()[image_suppl_Type];

			// call specific constructor

			switch (type) {
			case META:
				res = new DfuAeImageSupplementMeta(image_suppl_Size, data);
				break;
			case DEPENDENCY:
				res = new DfuAeImageSupplementDependency(image_suppl_Size, data);
				break;
			case IV:
				res = new DfuAeImageSupplementIv(image_suppl_Size, data);
				break;
			case MAC:
				res = new DfuAeImageSupplementMac(image_suppl_Size, data);
				break;
			case KEY:
				res = new DfuAeImageSupplementKey(image_suppl_Size, data);
				break;
			case UNKNOWN:
			default:
				// Skip unknown bytes
				data.position(data.position() + image_suppl_Size);
				break;
			}
		} else {
			// Skip unknown bytes
			data.position(data.position() + image_suppl_Size);
		}

		return res;
	}


	/**
	 * @return the supplement type. See enum SupplementType for details
	 */
	public SupplementType getDwSupplementType() {
		return dwSupplementType;
	}

	/**
	 * @return the supplement data size.
	 */
	public int getDwSupplementSize() {
		return dwSupplementSize;
	}

	protected boolean writeToBuffer(ByteBuffer buffer) {
		ByteBuffer payload = convertDataToByteBuffer();
		// Nothing is written and false is returned when the payload length differs from the
		// declared size, so a header never announces a size its payload does not have.
		if (payload != null && payload.capacity() == dwSupplementSize) {
			buffer.putInt(dwSupplementType.ordinal());
			buffer.putInt(dwSupplementSize);
			// Rewinds to 0 so the whole payload is copied even if the subclass left the position
			// at the end after its puts.
			payload.clear();
			buffer.put(payload);

			return true;
		}

		return false;
	}

	/**
	 * Must return a buffer whose capacity equals the declared supplement size; bytes 0 to capacity
	 * are written.
	 */
	protected abstract ByteBuffer convertDataToByteBuffer();
}
