/*
 * Base for fixed-layout HID reports. It stores the report ID, element size and element count as
 * bytes, and offers helpers that read or write C strings, raw bytes, shorts and ints at a
 * ByteBuffer's position. Subclasses call these in field order, so how each helper moves the buffer
 * position decides where the next field is read.
 */
package de.talvatia.hid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public abstract class Report {
	private final byte reportID;
	private final byte reportSize;
	private final byte reportCount;

	protected CharsetEncoder enc = Charset.forName("ISO-8859-1").newEncoder();

	protected Report(int reportID, int reportSize, int reportCount) {
		// The casts keep only the low 8 bits, so values above 127 read back negative; 200, for
		// example, becomes -56.
		this.reportID = (byte) reportID;
		this.reportSize = (byte) reportSize;
		this.reportCount = (byte) reportCount;
	}

	public byte getReportID() {
		return reportID;
	}

	public byte getReportSize() {
		return reportSize;
	}

	public byte getReportCount() {
		return reportCount;
	}

	/**
	 * Copies len bytes into a 64-byte array, starting at the index equal to the buffer's position,
	 * then decodes from that index up to the first zero byte or the array's end. len is raised to
	 * at least the remaining count. Example: at position 32 the bytes land at index 32 and the
	 * string is read from there.
	 */
	protected String extractCString(ByteBuffer buffer, int len) {
		int offset = buffer.position();
		if (len < buffer.remaining()) {
			len = buffer.remaining();
		}

		byte[] array = new byte[64];
		buffer.get(array, offset, len);

		int last = offset;
		while (last < array.length && array[last] != 0) {
			last++;
		}

		return new String(array, offset, last - offset, enc.charset());
	}

	protected String extractCString(ByteBuffer buffer) {
		return extractCString(buffer, buffer.remaining());
	}

	protected void appendCString(ByteBuffer buffer, String str, int len) {

		// Keeps at most len - 1 characters, so the field still ends with a zero byte; "ABCDEFGH"
		// with len 8 becomes "ABCDEFG" plus one zero.
		if (str.length() > len - 1) {
			str = str.substring(0, len - 1);
		}

		ByteBuffer subBuffer = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);

		enc.encode(CharBuffer.wrap(str), subBuffer, true);

		// clear() resets the position to 0 and the limit to len, so all len bytes, zero padding
		// included, are written and the field always takes exactly len bytes.
		subBuffer.clear();
		buffer.put(subBuffer);
	}

	protected ByteBuffer extractBuffer(ByteBuffer buffer) {

		// Copies every remaining byte, then restores the source's limit and position so the source
		// is left as it was; the copy's position ends after the copied bytes.
		ByteBuffer extracted = ByteBuffer.allocate(buffer.remaining()).order(ByteOrder.LITTLE_ENDIAN);
		int limit = buffer.limit();
		int position = buffer.position();

		extracted.put(buffer);

		buffer.limit(limit);
		buffer.position(position);

		return extracted;
	}

	protected byte[] extractBytes(ByteBuffer buffer, int len) {

		ByteBuffer extracted = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
		int limit = buffer.limit();

		// Narrowing the limit makes put copy exactly len bytes and advance the source position by
		// len. len must not exceed the bytes that remain.
		buffer.limit(buffer.position() + len);
		extracted.put(buffer);

		buffer.limit(limit);

		return extracted.array();
	}

	protected short[] extractShorts(ByteBuffer buffer, int len) {

		// The view starts at the source position but keeps its own position, so the source does
		// not advance. len is clipped to what is available, so 10 remaining bytes give at most 5
		// shorts.
		ShortBuffer shortBuffer = buffer.asShortBuffer();

		if (len > shortBuffer.remaining()) {
			len = shortBuffer.remaining();
		}

		ShortBuffer extracted = ShortBuffer.allocate(len);
		int limit = shortBuffer.limit();

		shortBuffer.limit(shortBuffer.position() + len);
		extracted.put(shortBuffer);

		shortBuffer.limit(limit);

		return extracted.array();
	}

	protected int[] extractInts(ByteBuffer buffer, int len) {

		IntBuffer intBuffer = buffer.asIntBuffer();

		if (len > intBuffer.remaining()) {
			len = intBuffer.remaining();
		}

		IntBuffer extracted = IntBuffer.allocate(len);
		int limit = intBuffer.limit();

		intBuffer.limit(intBuffer.position() + len);
		extracted.put(intBuffer);

		intBuffer.limit(limit);

		return extracted.array();
	}
}
