/*
 * Plain holder of public fields for a service report: serial, subject, body, software version, app
 * and bootloader data, and log lines, which start empty.
 */
package de.talvatia.quantiflash.model;

import de.talvatia.bootloader.model.BootloaderData;
import de.talvatia.model.VersionNumber;

import java.util.ArrayList;
import java.util.List;

public class ServiceReport {
	public String serial;
	public String subject;
	public String body;
	public VersionNumber swVersion;
	public AppData appData;
	public BootloaderData bootloaderData;
	public List<String> log = new ArrayList<String>();

}
