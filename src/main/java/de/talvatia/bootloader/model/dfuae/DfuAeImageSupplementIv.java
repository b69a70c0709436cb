/*
 * Stores an IV supplement's raw bytes in a buffer sized to the supplement, so the base size check
 * on writing passes.
 */
package de.talvatia.bootloader.model.dfuae;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DfuAeImageSupplementIv extends DfuAeAbstractImageSupplement {

	private ByteBuffer data;
	
	public DfuAeImageSupplementIv(byte[] rawIv) {
		super(SupplementType.IV, rawIv.length);

		data =  ByteBuffer.allocate(rawIv.length).order(ByteOrder.LITTLE_ENDIAN);
		data.put(rawIv);
	}

	public DfuAeImageSupplementIv(int size, ByteBuffer buffer) {
		super(SupplementType.IV, size);

		data =  ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		// Capping the limit makes put copy exactly size bytes and leave the source positioned
		// right after them.
		data.put(buffer.limit(buffer.position() + data.capacity()));
		/* restore buffer limit */
		buffer.limit(buffer.capacity());
	}

	public ByteBuffer getData() {
		return this.data;
	}

	@Override
	protected ByteBuffer convertDataToByteBuffer() {
		return data;
	}
}
