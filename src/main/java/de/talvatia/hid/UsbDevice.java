package de.talvatia.hid;

import de.talvatia.application.Log;
import de.talvatia.gui.fx.Application;

import com.codeminders.hidapi.ClassPathLibraryLoader;
import com.codeminders.hidapi.HIDDevice;
import com.codeminders.hidapi.HIDDeviceInfo;
import com.codeminders.hidapi.HIDManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * One USB-HID device of the vendor Application.VENDOR_ID, reached through hidapi. Every report is
 * 64 bytes, the report ID first. No method throws: hidapi's native library may be missing, and a
 * failing device is closed, so isConnected() turns false and the USB thread scans again.
 */
public class UsbDevice {

	private static boolean libraryLoaded = false;

	private final int VENDOR_ID = Application.VENDOR_ID;
	/**
	 * Accepted product IDs, the main one first.
	 */
	private final int[] productIDs;

	private volatile HIDDevice device = null;
	private volatile int PRODUCT_ID = 0;
	private volatile String serialNumber = null;
	private String path = null;

	public UsbDevice(int productID, int[] alternativeProductIDs) {
		int n = alternativeProductIDs == null ? 0 : alternativeProductIDs.length;
		productIDs = new int[n + 1];
		productIDs[0] = productID;
		for (int i = 0; i < n; i++) {
			productIDs[i + 1] = alternativeProductIDs[i];
		}
	}

	private static synchronized HIDManager getManager() throws Exception {
		if (!libraryLoaded) {
			libraryLoaded = true;
			if (!ClassPathLibraryLoader.loadNativeHIDLibrary()) {
				Log.error("hidapi native library not loaded");
			}
		}
		return HIDManager.getInstance();
	}

	/**
	 * Attached devices of this vendor with an accepted product ID; never null.
	 */
	private List<HIDDeviceInfo> listDevices() throws Exception {
		List<HIDDeviceInfo> list = new ArrayList<HIDDeviceInfo>();
		HIDDeviceInfo[] infos = getManager().listDevices();
		if (infos != null) {
			for (HIDDeviceInfo info : infos) {
				if (info != null && info.getVendor_id() == VENDOR_ID && isAccepted(info.getProduct_id())) {
					list.add(info);
				}
			}
		}
		return list;
	}

	private boolean isAccepted(int productID) {
		for (int id : productIDs) {
			if (id == productID) {
				return true;
			}
		}
		return false;
	}

	public boolean isConnected() {
		return device != null;
	}

	/**
	 * Serial numbers of the attached devices that may be connected.
	 */
	public List<String> scanDevices() {
		List<String> serials = new ArrayList<String>();
		try {
			for (HIDDeviceInfo info : listDevices()) {
				if (info.getSerial_number() != null && !serials.contains(info.getSerial_number())) {
					serials.add(info.getSerial_number());
				}
			}
		} catch (Throwable e) {
			Log.trace("USB scan failed: " + e);
		}
		return serials;
	}

	public synchronized boolean connect(String serial) {
		close();
		try {
			for (HIDDeviceInfo info : listDevices()) {
				if (serial != null && serial.equals(info.getSerial_number())) {
					HIDDevice dev = info.open();
					if (dev != null) {
						path = info.getPath();
						PRODUCT_ID = info.getProduct_id();
						serialNumber = serial;
						device = dev;
						return true;
					}
				}
			}
		} catch (Throwable e) {
			Log.error("USB connect " + serial + " failed: " + e);
			close();
		}
		return false;
	}

	/**
	 * One In report of 64 bytes, ID first, or null if none arrived within the timeout.
	 */
	public ByteBuffer read(int timeoutMs) {
		HIDDevice dev = device;
		if (dev == null) {
			return null;
		}
		try {
			byte[] data = new byte[64];
			int count = dev.readTimeout(data, timeoutMs);
			if (count > 0) {
				return ByteBuffer.wrap(data);
			}
			if (count < 0) {
				close();
			}
		} catch (Throwable e) {
			Log.info("USB read failed: " + e);
			close();
		}
		return null;
	}

	/**
	 * Writes the report ID and the report's whole buffer, zero padded to 64 bytes.
	 */
	public boolean transferReport(OutReport outReport) {
		HIDDevice dev = device;
		if (dev == null) {
			return false;
		}
		try {
			byte[] data = new byte[64];
			data[0] = outReport.getReportID();
			byte[] payload = outReport.asByteBuffer().array();
			System.arraycopy(payload, 0, data, 1, Math.min(payload.length, data.length - 1));
			return dev.write(data) > 0;
		} catch (Throwable e) {
			Log.info("USB write failed: " + e);
			return false;
		}
	}

	/**
	 * False, and the device closed, once it is no longer attached.
	 */
	public synchronized boolean checkConnection() {
		if (device == null) {
			return false;
		}
		try {
			for (HIDDeviceInfo info : listDevices()) {
				if (info.getPath() != null && info.getPath().equals(path)) {
					return true;
				}
			}
		} catch (Throwable e) {
			Log.info("USB check failed: " + e);
		}
		close();
		return false;
	}

	private synchronized void close() {
		HIDDevice dev = device;
		device = null;
		if (dev != null) {
			try {
				dev.close();
			} catch (Throwable e) {
				Log.trace("USB close failed: " + e);
			}
		}
	}

	public int getVENDOR_ID() {
		return VENDOR_ID;
	}

	public int getPRODUCT_ID() {
		return PRODUCT_ID;
	}

	public String getSerialNumber() {
		return serialNumber;
	}
}
