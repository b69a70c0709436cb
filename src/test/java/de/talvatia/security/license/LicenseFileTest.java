/*
 * Builds licence trees (devices holding options, options holding authentications) with small
 * static helpers, saves each through one LicenseHandler and loads it through a fresh one, then
 * checks what the loaded tree gives back. The first test covers option lookup by device serial and
 * by name in any letter case, including a device with a null serial that answers for every serial,
 * and authentication lookup by instance class. The second covers the validity window of options
 * and a packed calibration end date that must survive the file unchanged.
 */
package de.talvatia.security.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.talvatia.common.Format;
import de.talvatia.security.AuthAlgorithm;
import de.talvatia.security.KeyConfiguration;

import java.io.File;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Licence files written and read with the project's own JAXB classes; the values are no keys.
class LicenseFileTest {
	/**
	 * Milliseconds per day, 24 * 3600 * 1000 = 86 400 000; as a long, now ± DAY and 2 * DAY are
	 * computed in long.
	 */
	static final long DAY = 24L * 3600 * 1000;

	/**
	 * Null dates are allowed and stand for an option without a window; the authentications are
	 * appended in the order given to the option's own list.
	 */
	static Option option( String name, Option.OptionType type, Date created, Date validUntil, Authentication... auths ) {
		Option o = new Option();
		o.setName( name );
		o.setType( type );
		o.setCreated( created );
		o.setValidUntil( validUntil );
		for( Authentication a : auths ) o.getAuthentications().add( a );
		return o;
	}

	static Device device( String serial, Option... options ) {
		Device d = new Device();
		d.setSerial( serial );
		for( Option o : options ) d.getOptions().add( o );
		return d;
	}

	/**
	 * A FEATURE authentication whose instance carries serial, feature number, algorithm and key
	 * configuration; the loaded copy is checked field by field.
	 */
	static Authentication feature( int serial, int featureNo ) {
		AuthFeature f = new AuthFeature();
		f.setSerial( serial );
		f.setFeatureNo( featureNo );
		f.setAuthAlg( AuthAlgorithm.HMAC_SHA256 );
		f.setKeyConf( new KeyConfiguration( 0x12 ) );
		Authentication a = new Authentication();
		a.setType( Authentication.AuthInstanceType.FEATURE );
		a.setInstance( f );
		a.setValue( "00112233445566778899AABBCCDDEEFF" );
		return a;
	}

	/**
	 * Two separate handlers, so the result can only come from the file; both save and load must
	 * report success.
	 */
	static License roundTrip( License license, File file ) {
		LicenseHandler out = new LicenseHandler();
		out.setLicense( license );
		assertTrue( out.saveLicenseDataToFile( file ) );
		LicenseHandler in = new LicenseHandler();
		assertTrue( in.loadLicenseDataFromFile( file ) );
		return in.getLicense();
	}

	@Test
	void optionsMatchBySerialAndNameAndAuthsKeepTheirInstance( @TempDir Path dir ) {
		Date now = new Date();
		License l = new License();
		l.getDevices().add( device( "S00001", option( "SERVICE", Option.OptionType.PERSISTENT, null, null ) ) );
		l.getDevices().add( device( "S00042", option( "Feature", Option.OptionType.TRIAL, now, new Date( now.getTime() + DAY ), feature( 42, 7 ) ),
				option( "service", Option.OptionType.PERSISTENT, null, null ) ) );
		l.getDevices().add( device( null, option( "ANY", Option.OptionType.PERSISTENT, null, null ) ) );

		License r = roundTrip( l, dir.resolve( "t.lic" ).toFile() );

		Option service = r.findOption( "S00042", "SERVICE" );
		// assertSame shows that findOption returns the entry held in the loaded list, not a copy.
		assertSame( r.getDevices().get( 1 ).getOptions().get( 1 ), service );
		assertEquals( Option.OptionType.PERSISTENT, service.getType() );
		// The null-serial device holds only ANY, so this serial finds no SERVICE option at all.
		assertNull( r.findOption( "S00099", "SERVICE" ) );
		// "any" still finds ANY: the null-serial device matches this serial, and the name matches
		// whatever its letter case.
		assertEquals( "ANY", r.findOption( "S00099", "any" ).getName() );

		// type is read before instance and params, so the instance keeps its class and fields
		Option trial = r.findOption( "S00042", "feature" );
		assertEquals( Option.OptionType.TRIAL, trial.getType() );
		assertEquals( now, trial.getCreated() );
		Authentication a = trial.findAuth( AuthFeature.class );
		AuthFeature f = (AuthFeature) a.getInstance();
		assertEquals( 42, f.getSerial() );
		assertEquals( 7, f.getFeatureNo() );
		assertEquals( AuthAlgorithm.HMAC_SHA256, f.getAuthAlg() );
		assertEquals( 0x12, f.getKeyConf().getIntValue() );
		assertEquals( "00112233445566778899AABBCCDDEEFF", a.getValue() );
		// No AuthCipherKey instance was attached, so the lookup yields null.
		assertNull( trial.findAuth( AuthCipherKey.class ) );
	}

	@Test
	void expiryDates( @TempDir Path dir ) {
		long now = System.currentTimeMillis();
		// A persistent option without dates counts as valid.
		assertTrue( option( "o", Option.OptionType.PERSISTENT, null, null ).isCurrentlyValid() );
		assertTrue( option( "o", Option.OptionType.TRIAL, new Date( now - DAY ), new Date( now + DAY ) ).isCurrentlyValid() );
		// The window ended a day ago.
		assertFalse( option( "o", Option.OptionType.TRIAL, new Date( now - 2 * DAY ), new Date( now - DAY ) ).isCurrentlyValid() );
		// The window only opens tomorrow.
		assertFalse( option( "o", Option.OptionType.TRIAL, new Date( now + DAY ), new Date( now + 2 * DAY ) ).isCurrentlyValid() );

		// a calibration licence carries its end date packed as year<<16 | month<<8 | day
		AuthCalibration c = new AuthCalibration();
		c.setSerial( 42 );
		// 2031 << 16 = 133 103 616, 2 << 8 = 512, plus 28 gives 133 104 156, which stands for 28
		// February 2031.
		c.setValidUntil( Format.convertDate( (2031 << 16) | (2 << 8) | 28 ) );
		c.setAuthAlg( AuthAlgorithm.CBC_MAC_AES );
		c.setKeyConf( new KeyConfiguration( 0 ) );
		Authentication a = new Authentication();
		a.setType( Authentication.AuthInstanceType.CALIBRATION );
		a.setInstance( c );
		License l = new License();
		l.getDevices().add( device( "S00042", option( "CALIBRATION", Option.OptionType.PERSISTENT, null, null, a ) ) );
		AuthCalibration r = (AuthCalibration) roundTrip( l, dir.resolve( "c.lic" ).toFile() )
				.findOption( "S00042", "CALIBRATION" ).findAuth( AuthCalibration.class ).getInstance();
		// Converting the loaded date back gives the same packed number, so the day survives both
		// the file and the conversion.
		assertEquals( (2031 << 16) | (2 << 8) | 28, Format.convertDate( r.getValidUntil() ) );
	}
}
