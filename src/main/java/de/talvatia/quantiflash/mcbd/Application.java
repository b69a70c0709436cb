/*
 * Specialises the shared application for one device family: after the base setup it sets the
 * window title, and it reports DEVICE_ID_MCBD_B as the main device with DEVICE_ID_MCBD_A as the
 * only alternative.
 */
package de.talvatia.quantiflash.mcbd;

public class Application extends de.talvatia.quantiflash.Application {
	
	public static final int DEVICE_ID = DEVICE_ID_MCBD_B;
	public static final int[] ALT_DEVICE_IDS = new int[] {DEVICE_ID_MCBD_A};

	@Override
	public void init() throws Exception {
		// Base initialisation runs first, so the title set here is applied after it.
		super.init();
		setApplicationTitle("mcLED");
	}

	public static void main(String[] args) {
		launch(args);
	}

	@Override
	public int getMainDeviceID() {
		return DEVICE_ID;
	}

	@Override
	public int[] getAlternativeDeviceIDs() {
		return ALT_DEVICE_IDS;
	}

}
