/*
 * Holds public, non-final static defaults: TCP port 51019, a property prefix for the script
 * launcher and a 600000 ms script timeout, plus an enum of setting names grouped by update, TCP,
 * directory and script use.
 */
package de.talvatia.quantiflash;

public class Const {

	public static int defaultTcpPort = 51019;
	
	public static String scriptLauncherDirectoryPropertyPrefix = "scriptLauncher.";
	public static long defaultScriptTimeout = 10 * 60 * 1000; // ten minutes
	
	public enum Properties {
		tmpRestartUpdate,
		// software update
		ignoredUpdates,
		ignoredSWUpdate,
		ignoredFWUpdate,
		updateUnstableVersions,
		updateRepository,						
		// tcp connector			
		tcpAutoconnect,
		tcpPort,		
		// directories
		profilePath,
		pulsePath,
		featureLicensePath,
		firmwarePath,
		serviceLicensePath,
		serviceRequestPath,
		calibrationLicensePath,
		calibrationPath,
		setupDataPath,
		// script
		scriptDirectoryPath;
	}
	
}
