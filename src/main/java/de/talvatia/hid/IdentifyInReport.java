/*
 * Parses the device's identification reply: vendor and product IDs, serial, versions, firmware
 * type and protocol, report count and a name, read little-endian in field order. Its identity is
 * the report ID alone, hex "3", which is the identity IdentifyOutReport expects, so any identify
 * reply answers that request.
 */
package de.talvatia.hid;

import de.talvatia.model.AppType;
import de.talvatia.model.VersionNumber;

import java.nio.ByteBuffer;

public class IdentifyInReport extends InReport {
	private short vendorID;
	private short productID;
	private int serial;
	private VersionNumber hardwareVersion;
	private AppType firmwareType;
	private short firmwareProtocol;
	private VersionNumber firmwareVersion;
	private VersionNumber requiredSoftwareVersion;
	private byte reportCount;
	public byte[] reserved;
	private String name;

	public IdentifyInReport() {
		super(0x03, 1, 63);
	}

	public short getVendorID() {
		return vendorID;
	}

	public short getProductID() {
		return productID;
	}

	public int getSerial() {
		return serial;
	}

	public VersionNumber getHardwareVersion() {
		return hardwareVersion;
	}

	public AppType getFirmwareType() {
		return firmwareType;
	}

	public short getFirmwareProtocol() {
		return firmwareProtocol;
	}

	public VersionNumber getFirmwareVersion() {
		return firmwareVersion;
	}

	public VersionNumber getRequiredSoftwareVersion() {
		return requiredSoftwareVersion;
	}

	/**
	 * Returns the count parsed from the reply, not the 63 passed to the constructor.
	 */
	@Override
	public byte getReportCount() {
		return reportCount;
	}

	public String getName() {
		return name;
	}

	@Override
	public void extractBufferData(ByteBuffer buffer) {

		// Payload offsets: vendor and product IDs 0-3, serial 4-7, hardware version 8-11, firmware
		// type 12-13, protocol 14-15, firmware version 16-19, required software version 20-23,
		// report count 24, reserved 25-31, and the name from 32 on.
		vendorID = buffer.getShort();
		productID = buffer.getShort();
		serial = buffer.getInt();
		hardwareVersion = new VersionNumber(buffer.getInt());
		// The short is used as an index into AppType.values(), so any value outside that range,
		// including a negative one, throws ArrayIndexOutOfBoundsException.
		firmwareType = AppType.values()[buffer.getShort()];
		firmwareProtocol = buffer.getShort();
		firmwareVersion = new VersionNumber(buffer.getInt());
		requiredSoftwareVersion = new VersionNumber(buffer.getInt());
		reportCount = buffer.get();
		reserved = extractBytes(buffer, 7);

		name = extractCString(buffer);
	}

	@Override
	public String getReportIdentity() {
		return Integer.toHexString(getReportID());
	}

	@Override
	public String toString() {
		return super.toString() + " - Vendor " + Integer.toHexString(vendorID) + ", Product " + Integer.toHexString(productID) + ", Serial " + serial + ", Hardware " + hardwareVersion
				+ ", FW-Type " + firmwareType.name() + ", FW-Prot " + firmwareProtocol + ", FW-Version " + firmwareVersion + ", ReqSW-Version " + requiredSoftwareVersion + ", Reports "
				+ reportCount + ", Name " + name;
	}
}
