/*
 * Holds one dependency supplement as four 32-bit fields: type, operator, value and mask. The base
 * class factory passes the size from the supplement header to the reading constructor, which takes
 * the four ints from the current buffer position. convertDataToByteBuffer packs them back into 16
 * little-endian bytes, and the base writeToBuffer emits them only when the stored supplement size
 * is also 16.
 */
package de.talvatia.bootloader.model.dfuae;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DfuAeImageSupplementDependency extends DfuAeAbstractImageSupplement{
	public enum DependencyType {
		UNKNOWN,
		SERIAL,
		SW_VERSION,
		FW_VERSION,
		BL_VERSION,
		HW_VERSION,
	}

	private DependencyType	dwDependencyType;
	private int			dwDependencyOperator;
	private int			dwDependencyValue;
	private int			dwDependencyMask;

	public DfuAeImageSupplementDependency(DependencyType dependencyType,
			int operator, int value, int mask) {
		super(SupplementType.DEPENDENCY, 16);
		this.dwDependencyType = dependencyType;
		this.dwDependencyOperator = operator;
		this.dwDependencyValue = value;
		this.dwDependencyMask = mask;
	}
	
	public DfuAeImageSupplementDependency(int size, ByteBuffer data) {
		super(SupplementType.DEPENDENCY, size);

		if(size > 16){
			size = 16;
		}

		int dependencyType = data.getInt();
		// A stored index outside the enum, such as 7 or -1, becomes UNKNOWN instead of failing.
		if (dependencyType >= 0 && dependencyType < DependencyType.values().length) {
			dwDependencyType = DependencyType.values()[dependencyType];
		} else {
			dwDependencyType = DependencyType.UNKNOWN;
		}
		dwDependencyOperator = data.getInt();
		dwDependencyValue = data.getInt();
		dwDependencyMask = data.getInt();
	}

	@Override
	protected ByteBuffer convertDataToByteBuffer() {
		ByteBuffer res = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		
		res.putInt(dwDependencyType.ordinal());
		res.putInt(dwDependencyOperator);
		res.putInt(dwDependencyValue);
		res.putInt(dwDependencyMask);

		return res;
	}
}
