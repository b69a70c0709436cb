// Stand-in for the USB device (quantiFlash / mcLED light source): a simulated device behind the
// hidapi stand-in classes of this folder, answering the program's 64-byte HID reports in memory.
package com.codeminders.hidapi;

import de.talvatia.bootloader.hid.BLCommand;
import de.talvatia.bootloader.hid.BLGetSetParameter;
import de.talvatia.common.Format;
import de.talvatia.model.AppType;
import de.talvatia.model.VersionNumber;
import de.talvatia.quantiflash.hid.Command;
import de.talvatia.quantiflash.hid.GetSetParameter;
import de.talvatia.quantiflash.model.CalibrationSettings;
import de.talvatia.quantiflash.model.DemoSpectrumData;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * One simulated device with vendor 0x2430. It is listed once per product ID, and answers as the
 * one the program opens: 0xA0 a quantiFlash (QF3, one channel), 0xA1 an mcLED-B with four
 * channels. It keeps a parameter table (GetSetParameter numbers and subkeys), block parameters,
 * pulse shapes and firmware slot metadata; SetParam stores (an Event type 1 code 3 refuses a
 * read-only key or a value outside MIN_PARAM/MAX_PARAM). Its factory calibration gives each
 * channel a manual digit range per LED mode (100 to 4000 bright, 3000 medium, 2000 dark) and a
 * four-line correction table with its CRC; manual intensity may be 0 to 4095, pulse offset -100
 * to 100. START_BOOTLOADER restarts it as bootloader, BL INIT / START_SPECIFIC_FIRMWARE back as
 * application (with the version of a written application firmware). It refuses every authenticated command (cmdParam 0), reports no
 * features and never enters SERVICE or SETUP state. Answers are paced about 1.2 ms apart.
 * Busy commands (ADJUST_PULSE_OFFSET_*, SCAN_PULSE_OFFSET_VALIDATION, TEST_*) keep STATUS busy for
 * 1.5 s with PROGRESS_VALUE rising to 100; SCAN_RESULT is 0. Bootloader: firmware slot 0 bootloader
 * (1.0.0 until written; the bootloader reports the version of its slot), slot 1 application;
 * START_SPECIFIC_FIRMWARE {0} bootloader, {3} updater (version 1.0.0), else application; ReadDump
 * streams bytes equal to the low byte of their address.
 *
 * Public API, for tests only (and the start command's switch):
 * - get(): the device.
 * - setPlugged(boolean) / isPlugged(): pull or replug the device. At the start command: the
 *   device is also pulled while the file ${java.io.tmpdir}/standin-unplugged exists (or the file
 *   named by -Dstandin.unplugFile).
 * - getValue(key, subkey) / setValue(key, subkey, value): the parameter table, key a
 *   GetSetParameter number (floats as Float.floatToIntBits). A test may switch a feature pot on
 *   with setValue(FEATURES_AVAILABLE, pot, bits).
 * - getMode(): APPLICATION, BOOTLOADER or UPDATER.
 * - getSerialString(): the USB serial, "S04711" (identify and SERIAL give 4711).
 */
public class SimulatedDevice {

	static final int VENDOR_ID = 0x2430;
	static final int[] PRODUCT_IDS = { 0xA0, 0xA1 };
	private static final int SERIAL = 4711;
	private static final int BOOTLOADER_VERSION = 0x01000000;
	private static final int UPDATER_VERSION = 0x01000000;
	private static final long PACE_NS = 1200000;

	/**
	 * Written only through authenticated commands (refused here) or not at all.
	 */
	private static final Set<GetSetParameter> READ_ONLY = EnumSet.of(GetSetParameter.STATUS, GetSetParameter.FIRMWARE_VERSION,
			GetSetParameter.HARDWARE_VERSION, GetSetParameter.SERIAL, GetSetParameter.FEATURES_AVAILABLE,
			GetSetParameter.CALIBRATION_VALID_UNTIL, GetSetParameter.MIN_PARAM, GetSetParameter.MAX_PARAM);

	private static final SimulatedDevice instance = new SimulatedDevice();

	private final File unplugFile = new File(System.getProperty("standin.unplugFile",
			new File(System.getProperty("java.io.tmpdir"), "standin-unplugged").getPath()));
	private long unplugFileChecked = 0;
	private boolean unplugFileExists = false;
	private boolean plugged = true;

	private int productId = 0;
	private AppType mode = AppType.APPLICATION;
	private AppType nextMode = null;
	private long connection = 0;
	private long nextAnswer = 0;
	private final ArrayDeque<byte[]> answers = new ArrayDeque<byte[]>();

	private final Map<Long, Integer> table = new HashMap<Long, Integer>();
	private final Map<Long, byte[]> blocks = new HashMap<Long, byte[]>();
	/** Pulse shapes per slot: meta payload of a ReadShapeMeta answer, and the points. */
	private final Map<Integer, byte[]> shapeMeta = new HashMap<Integer, byte[]>();
	private final Map<Integer, short[]> shapeData = new HashMap<Integer, short[]>();
	/** Firmware slot metadata, as in a ReadFirmwareMeta answer. */
	private final Map<Integer, byte[]> firmwareMeta = new HashMap<Integer, byte[]>();
	private Integer writtenAppVersion = null;

	private long busyStart = 0;
	private long busyEnd = 0;
	private boolean dumping = false;
	private int dumpStart, dumpEnd, dumpPos;

	public static SimulatedDevice get() {
		return instance;
	}

	private SimulatedDevice() {
	}

	// ---- public API (tests and the hidapi stand-ins)

	public synchronized boolean isPlugged() {
		long now = System.currentTimeMillis();
		if (now - unplugFileChecked > 200) {
			unplugFileChecked = now;
			boolean exists = unplugFile.exists();
			if (exists && !unplugFileExists) {
				pull();
			}
			unplugFileExists = exists;
		}
		return plugged && !unplugFileExists;
	}

	public synchronized void setPlugged(boolean plugged) {
		if (!plugged) {
			pull();
		}
		this.plugged = plugged;
	}

	public synchronized int getValue(int key, int subkey) {
		Integer value = table.get(id(key, subkey));
		return value == null ? 0 : value;
	}

	public synchronized void setValue(int key, int subkey, int value) {
		table.put(id(key, subkey), value);
	}

	public synchronized AppType getMode() {
		return mode;
	}

	public String getSerialString() {
		return Format.createSerialString(SERIAL);
	}

	// ---- USB side, used by HIDDeviceInfo and HIDDevice

	synchronized long open(int productId) throws IOException {
		if (!isPlugged()) {
			throw new IOException("device not connected");
		}
		if (this.productId != productId) {
			if (this.productId != 0) {
				table.clear();
				blocks.clear();
			}
			this.productId = productId;
			fill(productId == 0xA1);
		}
		return connection;
	}

	synchronized int write(long connection, byte[] data) throws IOException {
		check(connection);
		if (nextMode == null && data.length == 64) {
			ByteBuffer in = ByteBuffer.wrap(data, 1, 63).slice().order(ByteOrder.LITTLE_ENDIAN);
			if (data[0] == 0x02) {
				identify();
			} else if (mode == AppType.APPLICATION) {
				application(data[0], in, data);
			} else {
				bootloader(data[0], in, data);
			}
			notifyAll();
		}
		return data.length;
	}

	synchronized int read(long connection, byte[] buf, int timeoutMs) throws IOException {
		long end = System.nanoTime() + timeoutMs * 1000000L;
		try {
			while (true) {
				check(connection);
				long now = System.nanoTime();
				if (now >= nextAnswer) {
					byte[] answer = answers.poll();
					if (answer == null && dumping) {
						answer = dumpReport();
					}
					if (answer == null && nextMode != null) {
						restart();
						check(connection);
					}
					if (answer != null) {
						System.arraycopy(answer, 0, buf, 0, Math.min(buf.length, 64));
						nextAnswer = now + PACE_NS;
						return 64;
					}
				}
				boolean pending = !answers.isEmpty() || dumping || nextMode != null;
				long wait = Math.min(end, pending ? nextAnswer : end) - now;
				if (wait <= 0) {
					return 0;
				}
				wait(wait / 1000000L, (int) (wait % 1000000L));
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return 0;
		}
	}

	private void check(long connection) throws IOException {
		if (connection != this.connection || !isPlugged()) {
			throw new IOException("device disconnected");
		}
	}

	/**
	 * Off the bus: open handles fail, and it comes back in application mode.
	 */
	private void pull() {
		connection++;
		mode = AppType.APPLICATION;
		nextMode = null;
		answers.clear();
		busyEnd = 0;
		dumping = false;
		notifyAll();
	}

	/**
	 * Restart into nextMode once the answer to the command that asked for it was read.
	 */
	private void restart() {
		AppType to = nextMode;
		pull();
		mode = to;
		if (to == AppType.APPLICATION && writtenAppVersion != null) {
			setValue(GetSetParameter.FIRMWARE_VERSION.getNumVal(), 0, writtenAppVersion);
			writtenAppVersion = null;
		}
	}

	// ---- device state

	private static long id(int key, int subkey) {
		return ((long) key << 32) | (subkey & 0xFFFFFFFFL);
	}

	private void put(GetSetParameter key, int subkey, int value) {
		table.putIfAbsent(id(key.getNumVal(), subkey), value);
	}

	private void put(GetSetParameter key, int subkey, float value) {
		put(key, subkey, Float.floatToIntBits(value));
	}

	private int value(GetSetParameter key, int subkey) {
		return getValue(key.getNumVal(), subkey);
	}

	/**
	 * Factory state; values a test set before the first connect stay.
	 */
	private void fill(boolean mcLed) {
		int channels = mcLed ? 0x0F : 0x01;
		put(GetSetParameter.STATUS, 0, 0);
		put(GetSetParameter.FIRMWARE_VERSION, 0, 0x020607E8);
		put(GetSetParameter.HARDWARE_VERSION, 0, mcLed ? 0x01000000 : 0x03000000);
		put(GetSetParameter.SERIAL, 0, SERIAL);
		put(GetSetParameter.MAINBOARD_VERSION, 0, 0x01000000);
		put(GetSetParameter.LEDCARD_VERSION, 0, 0x01000000);
		put(GetSetParameter.FRONTPANEL_VERSION, 0, 0x01000000);
		// MULTICOLOR resp. LIGHT_FEEDBACK__ANALOG
		put(GetSetParameter.HARDWARE_CONFIGURATION, 0, mcLed ? 0x1 : 0x2);
		put(GetSetParameter.CALIBRATION_VALID, 0, 1);
		put(GetSetParameter.CALIBRATION_VALID_UNTIL, 0, 2030 << 16 | 12 << 8 | 31);
		put(GetSetParameter.CALIBRATION_DATE, 0, 2026 << 16 | 1 << 8 | 15);
		put(GetSetParameter.CALIBRATION_TIME, 0, 12 << 16);
		put(GetSetParameter.AVAILABLE_COLOR_CALIBRATIONS, 0, 1);
		put(GetSetParameter.MAX_PARAM, GetSetParameter.AVAILABLE_CHANNELS.getNumVal(), channels);
		put(GetSetParameter.AVAILABLE_CHANNELS, 0, channels);
		put(GetSetParameter.ENABLED_CHANNELS, 0, channels);
		put(GetSetParameter.LED_MODE, 0, 1);
		put(GetSetParameter.PULSE_INTENSITY_LINEAR, 0, 0.1f);
		put(GetSetParameter.PULSE_INTENSITY_LOG, 0, -10f);
		put(GetSetParameter.COUNT_RATE, 0, 1000);
		put(GetSetParameter.PULSE_DURATION, 0, 5000);
		put(GetSetParameter.MAX_AUTO_INTENSITY_LINEAR, 0, 1f);
		put(GetSetParameter.MIN_PARAM, GetSetParameter.PULSE_INTENSITY_LINEAR.getNumVal(), 0f);
		put(GetSetParameter.MAX_PARAM, GetSetParameter.PULSE_INTENSITY_LINEAR.getNumVal(), 1f);
		put(GetSetParameter.MIN_PARAM, GetSetParameter.PULSE_INTENSITY_LOG.getNumVal(), mcLed ? -30f : -48f);
		put(GetSetParameter.MAX_PARAM, GetSetParameter.PULSE_INTENSITY_LOG.getNumVal(), 0f);
		put(GetSetParameter.MIN_PARAM, GetSetParameter.COUNT_RATE.getNumVal(), 5);
		put(GetSetParameter.MAX_PARAM, GetSetParameter.COUNT_RATE.getNumVal(), 50000);
		put(GetSetParameter.MIN_PARAM, GetSetParameter.PULSE_DURATION.getNumVal(), 1000);
		put(GetSetParameter.MAX_PARAM, GetSetParameter.PULSE_DURATION.getNumVal(), 99999);
		put(GetSetParameter.MIN_PARAM, GetSetParameter.MANUAL_INTENSITY.getNumVal(), 0);
		put(GetSetParameter.MAX_PARAM, GetSetParameter.MANUAL_INTENSITY.getNumVal(), 4095);
		put(GetSetParameter.MIN_PARAM, GetSetParameter.PULSE_OFFSET.getNumVal(), -100);
		put(GetSetParameter.MAX_PARAM, GetSetParameter.PULSE_OFFSET.getNumVal(), 100);
		put(GetSetParameter.MAX_POSSIBLE_DURATION, 0, 99999);
		put(GetSetParameter.MAX_POSSIBLE_REPETITION, 0, 50000);
		put(GetSetParameter.DISPLAY_INTENSITY, 0, 50);
		put(GetSetParameter.RESET_TIMER, 0, 120);
		put(GetSetParameter.BATTERY_CHARGE_STATE, 0, 870);
		put(GetSetParameter.BATTERY_VOLTAGE, 0, 3712);
		put(GetSetParameter.BATTERY_REMAINING_CAPACITY, 0, 1800);
		put(GetSetParameter.BATTERY_TEMPERATURE, 0, 253);
		put(GetSetParameter.BATTERY_REMAINING_TIME, 0, 600);
		put(GetSetParameter.CPU_TEMPERATURE, 0, 31);
		put(GetSetParameter.CPU_VREF, 0, 3300);
		for (int channel = 0; channel < 4; channel++) {
			if ((channels & 1 << channel) != 0) {
				put(GetSetParameter.ALC_FACTOR, channel, 1f);
				String name = (int) DemoSpectrumData.channelSpectrum[channel].meanWL + " nm";
				blocks.putIfAbsent(id(GetSetParameter.CHANNEL_NAME.getNumVal(), channel), name.getBytes(StandardCharsets.ISO_8859_1));
				calibrate(mcLed, channel);
			}
		}
		if (shapeMeta.isEmpty()) {
			short[] points = new short[120];
			for (int i = 0; i < points.length; i++) {
				points[i] = (short) Math.round(16383 * Math.exp(-0.5 * Math.pow((i - 60) / 15.0, 2)));
			}
			ByteBuffer meta = buffer(0x21);
			meta.put((byte) 0).putInt(points.length).putInt(42).putInt(78).putInt(0).put("Gauss".getBytes(StandardCharsets.ISO_8859_1));
			shapeMeta.put(0, meta.array());
			shapeData.put(0, points);
		}
		if (firmwareMeta.isEmpty()) {
			firmwareMeta.put(0, firmware(0, AppType.BOOTLOADER, BOOTLOADER_VERSION, 0x08000000, 0x8000, "Bootloader"));
			firmwareMeta.put(1, firmware(1, AppType.APPLICATION, value(GetSetParameter.FIRMWARE_VERSION, 0), 0x08008000, 0x38000, "Application"));
		}
	}

	/**
	 * The factory calibration of a channel: the manual digit range per LED mode (subkey
	 * calibration | mode << 8, the calibration numbered as the channel, modes counted from bright: 1 bright, 2 medium, 3 dark; the two-LED
	 * mcLED has bright 1 and dark 2) and a correction table of four lines (subkey channel | line
	 * << 16) with its CRC as the program computes it.
	 */
	private void calibrate(boolean mcLed, int channel) {
		int[] maxDigits = mcLed ? new int[] { 4000, 2000 } : new int[] { 4000, 3000, 2000 };
		for (int mode = 1; mode <= maxDigits.length; mode++) {
			put(GetSetParameter.PARAM_MIN_DIGIT, channel | mode << 8, 100);
			put(GetSetParameter.AUTO_PARAM_MAX_DIGIT, channel | mode << 8, maxDigits[mode - 1]);
		}
		CalibrationSettings.CalibTable table = new CalibrationSettings.CalibTable();
		int[] digits = { 100, 1000, 2000, 4000 };
		for (int line = 0; line < digits.length; line++) {
			CalibrationSettings.CalibLine l = new CalibrationSettings.CalibLine();
			l.intensity = (short) digits[line];
			l.pulseOffset = (short) (12 - 3 * line);
			l.photodiodePoti = (short) (200 - 40 * line);
			l.feedbackPoti = (short) (64 + 16 * line);
			table.lines.add(l);
			put(GetSetParameter.CALIB_TABLE_INTENSITY, channel | line << 16, l.intensity);
			put(GetSetParameter.CALIB_TABLE_PULSE_OFFSET, channel | line << 16, l.pulseOffset);
			put(GetSetParameter.CALIB_TABLE_PHOTODIODE_POTI, channel | line << 16, l.photodiodePoti);
			put(GetSetParameter.CALIB_TABLE_FEEDBACK_POTI, channel | line << 16, l.feedbackPoti);
		}
		put(GetSetParameter.CALIB_TABLE_LENGTH, channel, digits.length);
		put(GetSetParameter.CALIB_TABLE_CRC, channel, table.calcCRC(new VersionNumber(value(GetSetParameter.FIRMWARE_VERSION, 0))));
	}

	private static byte[] firmware(int slot, AppType type, int version, int start, int size, String name) {
		ByteBuffer meta = buffer(9);
		meta.put((byte) slot).putShort((short) type.ordinal()).putShort((short) 2).putInt(version).putInt(0).putInt(start).putInt(size).putInt(0);
		meta.position(meta.position() + 7);
		meta.put(name.getBytes(StandardCharsets.ISO_8859_1));
		return meta.array();
	}

	// ---- reports

	private static ByteBuffer buffer(int reportId) {
		ByteBuffer buffer = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
		buffer.put((byte) reportId);
		return buffer;
	}

	private void answer(ByteBuffer buffer) {
		answers.add(buffer.array());
	}

	/**
	 * The request itself with another report ID.
	 */
	private void echo(int reportId, byte[] request) {
		byte[] answer = request.clone();
		answer[0] = (byte) reportId;
		answers.add(answer);
	}

	private void identify() {
		boolean app = mode == AppType.APPLICATION;
		ByteBuffer b = buffer(0x03);
		b.putShort((short) VENDOR_ID).putShort((short) productId).putInt(value(GetSetParameter.SERIAL, 0));
		b.putInt(value(GetSetParameter.HARDWARE_VERSION, 0)).putShort((short) mode.ordinal()).putShort((short) 2);
		b.putInt(app ? value(GetSetParameter.FIRMWARE_VERSION, 0) : loaderVersion()).putInt(0).put((byte) 0);
		b.position(b.position() + 7);
		b.put((productId == 0xA1 ? "mcLED" : "quantiFlash").getBytes(StandardCharsets.ISO_8859_1));
		answer(b);
	}

	private void application(byte reportId, ByteBuffer in, byte[] request) {
		switch (reportId) {
			case 0x10: {
				int key = in.getInt(), subkey = in.getInt();
				answer(buffer(0x11).putInt(key).putInt(subkey).putInt(parameter(key, subkey)));
				break;
			}
			case 0x12:
				setParameter(0x13, in, request);
				break;
			case 0x14:
				command(0x15, in, request);
				break;
			case 0x16: {
				int key = in.getInt(), subkey = in.getInt();
				byte[] block = blocks.getOrDefault(id(key, subkey), new byte[0]);
				ByteBuffer b = buffer(0x17).putInt(key).putInt(subkey).putShort((short) 0).putShort((short) block.length);
				answer(b.put(block, 0, Math.min(block.length, 51)));
				break;
			}
			case 0x18: {
				int key = in.getInt(), subkey = in.getInt(), packageNo = in.getShort(), size = in.getShort();
				byte[] block = blocks.get(id(key, subkey));
				if (packageNo == 0 || block == null || block.length != size) {
					block = new byte[Math.max(size, 0)];
					blocks.put(id(key, subkey), block);
				}
				int offset = packageNo * 51;
				if (offset < block.length) {
					in.get(block, offset, Math.min(51, block.length - offset));
				}
				echo(0x19, request);
				break;
			}
			case 0x20: {
				int slot = in.get();
				byte[] meta = shapeMeta.get(slot);
				answer(meta != null ? ByteBuffer.wrap(meta) : buffer(0x21).put((byte) slot));
				break;
			}
			case 0x22: {
				int slot = in.get(), points = in.getInt();
				byte[] meta = request.clone();
				meta[0] = 0x21;
				shapeMeta.put(slot, meta);
				shapeData.put(slot, new short[Math.max(0, Math.min(points, 4096))]);
				echo(0x23, request);
				break;
			}
			case 0x24: {
				int slot = in.get(), packet = in.getShort();
				short[] points = shapeData.getOrDefault(slot, new short[0]);
				ByteBuffer b = buffer(0x25).put((byte) slot).putShort((short) packet);
				for (int i = packet * 30; i < packet * 30 + 30; i++) {
					b.putShort(i >= 0 && i < points.length ? points[i] : 0);
				}
				answer(b);
				break;
			}
			case 0x26: {
				int slot = in.get(), packet = in.getShort();
				short[] points = shapeData.getOrDefault(slot, new short[0]);
				for (int i = packet * 30; i < packet * 30 + 30 && in.remaining() >= 2; i++) {
					short point = in.getShort();
					if (i >= 0 && i < points.length) {
						points[i] = point;
					}
				}
				echo(0x27, request);
				break;
			}
			default:
				break;
		}
	}

	private void bootloader(byte reportId, ByteBuffer in, byte[] request) {
		switch (reportId) {
			case 8: {
				int slot = in.get();
				byte[] meta = firmwareMeta.get(slot);
				answer(meta != null ? ByteBuffer.wrap(meta) : buffer(9).put((byte) slot));
				break;
			}
			case 10: {
				int slot = in.get(), type = in.getShort();
				in.getShort();
				int version = in.getInt();
				byte[] meta = request.clone();
				meta[0] = 9;
				firmwareMeta.put(slot, meta);
				if (type == AppType.APPLICATION.ordinal()) {
					writtenAppVersion = version;
				}
				echo(11, request);
				break;
			}
			case 12:
				echo(13, request);
				break;
			case 14:
				dumpStart = dumpPos = in.getInt();
				dumpEnd = in.getInt();
				dumping = dumpPos <= dumpEnd;
				break;
			case 16: {
				int key = in.getInt(), subkey = in.getInt();
				int value;
				if (key == BLGetSetParameter.FIRMWARE_VERSION.getNumVal()) {
					value = loaderVersion();
				} else if (key == BLGetSetParameter.ACTIVE_FIRMWARE.getNumVal()) {
					value = 1;
				} else {
					value = parameter(key, subkey);
				}
				answer(buffer(17).putInt(key).putInt(subkey).putInt(value));
				break;
			}
			case 18:
				setParameter(19, in, request);
				break;
			case 20:
				command(21, in, request);
				break;
			default:
				break;
		}
	}

	/**
	 * The running bootloader's or updater's version; the bootloader's is that in its slot 0 meta.
	 */
	private int loaderVersion() {
		return mode == AppType.UPDATER ? UPDATER_VERSION : ByteBuffer.wrap(firmwareMeta.get(0)).order(ByteOrder.LITTLE_ENDIAN).getInt(6);
	}

	private int parameter(int key, int subkey) {
		int value = getValue(key, subkey);
		long now = System.currentTimeMillis();
		if (key == GetSetParameter.STATUS.getNumVal() && now < busyEnd) {
			value |= 1;
		} else if (key == GetSetParameter.PROGRESS_VALUE.getNumVal() && busyEnd > 0) {
			value = (int) Math.min(100, (now - busyStart) * 100 / (busyEnd - busyStart));
		} else if (key == GetSetParameter.PULSES_AVAILABLE.getNumVal()) {
			for (Map.Entry<Integer, short[]> shape : shapeData.entrySet()) {
				if (shape.getValue().length > 0) {
					value |= 1 << shape.getKey();
				}
			}
		}
		return value;
	}

	/**
	 * Stores and echoes, or refuses with Event type 1 code 3 carrying the request.
	 */
	private void setParameter(int answerId, ByteBuffer in, byte[] request) {
		int key = in.getInt(), subkey = in.getInt(), value = in.getInt();
		GetSetParameter parameter = GetSetParameter.getEnum(key);
		boolean isFloat = parameter == GetSetParameter.PULSE_INTENSITY_LINEAR || parameter == GetSetParameter.PULSE_INTENSITY_LOG;
		Integer min = table.get(id(GetSetParameter.MIN_PARAM.getNumVal(), key));
		Integer max = table.get(id(GetSetParameter.MAX_PARAM.getNumVal(), key));
		float f = Float.intBitsToFloat(value);
		boolean valid = !READ_ONLY.contains(parameter) && !(parameter == GetSetParameter.CALIBRATION_VALID && value != 0);
		if (valid && isFloat && !(parameter == GetSetParameter.PULSE_INTENSITY_LOG && f == Float.NEGATIVE_INFINITY)) {
			valid = (min == null || f >= Float.intBitsToFloat(min)) && (max == null || f <= Float.intBitsToFloat(max));
		} else if (valid && !isFloat) {
			valid = (min == null || value >= min) && (max == null || value <= max);
		}
		if (!valid) {
			ByteBuffer event = buffer(0x01).put((byte) 1).putShort((short) 3);
			answer(event.put(request, 0, 60));
			return;
		}
		setValue(key, subkey, value);
		// the intensity in dB is 10 * log10 of the linear one
		if (parameter == GetSetParameter.PULSE_INTENSITY_LINEAR) {
			setValue(GetSetParameter.PULSE_INTENSITY_LOG.getNumVal(), subkey, Float.floatToIntBits(f > 0 ? (float) (10 * Math.log10(f)) : Float.NEGATIVE_INFINITY));
		} else if (parameter == GetSetParameter.PULSE_INTENSITY_LOG) {
			setValue(GetSetParameter.PULSE_INTENSITY_LINEAR.getNumVal(), subkey, Float.floatToIntBits((float) Math.pow(10, f / 10)));
		}
		answer(buffer(answerId).putInt(key).putInt(subkey).putInt(parameter(key, subkey)));
	}

	/**
	 * Echoes the command. Authenticated ones are refused with cmdParam 0: this device holds no
	 * keys. Busy commands run for 1.5 s.
	 */
	private void command(int answerId, ByteBuffer in, byte[] request) {
		int cmd = in.getShort() & 0xFFFF;
		short cmdParam = in.getShort();
		int param0 = in.getInt();
		if (cmd == Command.SYSTEM_LEVEL.getNumVal() || (mode == AppType.APPLICATION && cmd >= Command.ACTIVATE_FEATURE.getNumVal() && cmd <= Command.SET_CALIBRATION_VALID.getNumVal())) {
			cmdParam = 0;
		} else if (mode == AppType.APPLICATION) {
			if (cmd == Command.START_BOOTLOADER.getNumVal()) {
				nextMode = AppType.BOOTLOADER;
			} else if (cmd >= Command.ADJUST_PULSE_OFFSET_CURRENT_INTENSITY.getNumVal() && cmd <= Command.TEST_ALL_CHANNELS.getNumVal()) {
				busyStart = System.currentTimeMillis();
				busyEnd = cmdParam == 1 ? busyStart + 1500 : 0;
			}
		} else if (cmd == BLCommand.INIT.getNumVal()) {
			nextMode = AppType.APPLICATION;
		} else if (cmd == BLCommand.START_SPECIFIC_FIRMWARE.getNumVal()) {
			nextMode = param0 == 0 ? AppType.BOOTLOADER : param0 == 3 ? AppType.UPDATER : AppType.APPLICATION;
		}
		byte[] answer = request.clone();
		answer[0] = (byte) answerId;
		answer[3] = (byte) cmdParam;
		answer[4] = (byte) (cmdParam >> 8);
		answers.add(answer);
	}

	/**
	 * Next piece of a ReadDump stream over start..end inclusive: up to 48 bytes of memory, each
	 * the low byte of its address. A last shorter piece gives pos + size = end and carries the
	 * byte at end too (as Dump.addData reads it).
	 */
	private byte[] dumpReport() {
		int size = Math.min(48, dumpEnd - dumpPos + 1);
		ByteBuffer b = buffer(15).putInt(dumpStart).putInt(dumpEnd).putInt(dumpPos).put((byte) (size < 48 ? size - 1 : size)).put((byte) 0).put((byte) 0);
		for (int i = 0; i < size; i++) {
			b.put((byte) (dumpPos + i));
		}
		dumpPos += size;
		dumping = dumpPos <= dumpEnd;
		return b.array();
	}
}
