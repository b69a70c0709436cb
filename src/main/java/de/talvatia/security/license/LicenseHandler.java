/*
 * Keeps the current License, loads and saves it as XML through JAXB, and derives hex authorization
 * keys for features and calibrations. Each createAuthKey packs the instance's fields into three
 * ints. It passes them, along with the key configuration, the data key and the device info, to
 * Crypt.createSubKey, then hex-encodes the bytes returned.
 */
package de.talvatia.security.license;

import de.talvatia.common.Format;
import de.talvatia.gui.fx.Application;
import de.talvatia.security.Crypt;

import java.io.File;

import javafx.application.Platform;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.JAXB;

public class LicenseHandler {
	
	private File licenseFile = null;
	
	private License license = new License();
	
	public License getLicense() {
		return license;
	}
	
	public void setLicense( License license ) {
		this.license = license;
	}
	
	// ----------------------------------------------------------
	// Crypt Utilities
	public String createAuthKey( int mode, AuthFeature authFeature, byte[] dataKey, Crypt.DeviceInfo deviceInfo ) {
		// The caller's deviceInfo is changed in place, so its serial matches the feature's serial
		// before the key is derived.
		if( deviceInfo.serial != authFeature.getSerial() ) deviceInfo.serial =  authFeature.getSerial();
		// The third int puts the algorithm number in the low byte and the key configuration above
		// it: algorithm 2 with configuration 0x15 gives 0x1502.
		return DatatypeConverter.printHexBinary( Crypt.createSubKey( 
				authFeature.getKeyConf(), 
				dataKey, 
				new int[]{ 
					mode, 
					authFeature.getFeatureNo(),
					authFeature.getAuthAlg().getNumVal() | (authFeature.getKeyConf().getIntValue() << 8)
				}, 
				deviceInfo,
				null
			) );
	}
	
	public String createAuthKey( int mode, AuthCalibration authCalibration, byte[] dataKey, Crypt.DeviceInfo deviceInfo ) {
		if( deviceInfo.serial != authCalibration.getSerial() ) deviceInfo.serial =  authCalibration.getSerial();
		// Same layout as the feature key, but the second int is the expiry date in its int form
		// instead of a feature number.
		return DatatypeConverter.printHexBinary( Crypt.createSubKey( 
				authCalibration.getKeyConf(), 
				dataKey, 
				new int[]{ 
					mode, 
					Format.convertDate( authCalibration.getValidUntil() ),
					authCalibration.getAuthAlg().getNumVal() | (authCalibration.getKeyConf().getIntValue() << 8)
				}, 
				deviceInfo,
				null
			) );
	}
	
	public boolean loadLicenseDataFromFile( File file ) {
		boolean ok = true;

		try {
			// On success the loaded license replaces the current one and the file is remembered;
			// on any exception the current license stays and false is returned.
			license = JAXB.unmarshal( file, License.class );
			licenseFile = file;
		} catch( Exception e ) {
			ok = false;
			final String message = "Could not load data from file:\n" + file.getPath() + "\n\n" +
								   "Error " + e.getMessage() + "\n" +
								   e.getStackTrace();
			// The automatic service mode loads from the USB thread; the popup needs the FX thread.
			Runnable popup = new Runnable() {
				@Override
				public void run() {
					Application.getInstance().showPopupMessage( message );
				}
			};
			if( Platform.isFxApplicationThread() ) popup.run(); else Platform.runLater( popup );
		}
		
		return ok;
	}
	
	public boolean saveLicenseDataToFile( File file ) {
		boolean ok = true;

		try {
			// On any exception the file is not remembered, a message popup is shown and false is
			// returned.
			JAXB.marshal( license, file );
			licenseFile = file;
		} catch( Exception e ) {
			ok = false;
			Application.getInstance().showPopupMessage( "Could not save data to file:\n" + file.getPath() + "\n\n" +
													    "Error " + e.getMessage() + "\n" +
													    e.getStackTrace() );
		}
		
		return ok;
	}
}
