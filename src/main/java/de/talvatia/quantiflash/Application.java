/*
 * Sets up the JavaFX desktop application for a family of USB devices: it names the supported
 * device IDs with their default hardware configurations and fixes the software and required
 * firmware versions. init reads named command-line parameters into a worker thread and installs it
 * as the high-level queue. It then starts a USB thread for the main and alternative device IDs and
 * a TCP server with an SCPI handler bound to that queue. onShow later sets window icons and loads
 * the main view and menus from FXML templates chosen by Java version.
 */
package de.talvatia.quantiflash;

import de.talvatia.application.ScpiTcpServerHandler;
import de.talvatia.common.Format;
import de.talvatia.common.OSInfo;
import de.talvatia.gui.fx.MenuController;
import de.talvatia.hid.USBThread;
import de.talvatia.model.VersionNumber;
import de.talvatia.quantiflash.hid.QuantiFlashUsbDevice;
import de.talvatia.quantiflash.model.Capability;
import de.talvatia.quantiflash.model.HardwareConfiguration;
import de.talvatia.quantiflash.scpi.QuantiflashSCPIHandler;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import javafx.scene.image.Image;

public class Application extends de.talvatia.gui.fx.Application {
			
	public static final int DEVICE_ID_QF = 0xA0;
	public static final int DEVICE_ID_MCBD_B = 0xA1;
	public static final int DEVICE_ID_MCBD_A = 0xA2;
	public static final int DEVICE_ID_MC = 0xA3;
	
	/**
	 * Each device pairs a display name with its ID and a default HardwareConfiguration built once
	 * from the listed bits; DEVICE_MC lists none.
	 */
	public static enum Device {
		DEVICE_QF("quantiFlash", DEVICE_ID_QF, new HardwareConfiguration.Bit[]{HardwareConfiguration.Bit.LIGHT_FEEDBACK__ANALOG}),
		DEVICE_MCBD_B("mcLED-B", DEVICE_ID_MCBD_B, new HardwareConfiguration.Bit[]{HardwareConfiguration.Bit.CURRENT_FEEDBACK}),
		DEVICE_MCBD_A("mcLED-A", DEVICE_ID_MCBD_A, new HardwareConfiguration.Bit[]{HardwareConfiguration.Bit.CURRENT_FEEDBACK, HardwareConfiguration.Bit.LIGHT_FEEDBACK__DIGITAL}),
		DEVICE_MC("quantiFlash MC", DEVICE_ID_MC, new HardwareConfiguration.Bit[]{});
		
		private int id;
		private String name;
		private HardwareConfiguration defaultHardwareConfiguration;
		private Device(String name, int id, HardwareConfiguration.Bit[] hwConfigBits) {
			this.name = name;
			this.id = id;
			this.defaultHardwareConfiguration = new HardwareConfiguration(hwConfigBits);
		}
		public int getId() { return id; }
		public String getName() { return name; }
		public HardwareConfiguration getDefaultHardwareConfiguration() { return defaultHardwareConfiguration; }
		
        private static Map<Integer, Device> map = new TreeMap<Integer, Device>();
        static {
            for(Device device : Device.values()) {
                map.put(device.getId(), device);
            }
        }
        /**
         * Lookup by ID: for example, 0xA2 gives DEVICE_MCBD_A, and an unknown ID gives null.
         */
        public static Device getDeviceOfId(int id) { return map.get(id); }
	}	
	
	/**
	 * These reach QuantiFlashUsbDevice through getMainDeviceID and getAlternativeDeviceIDs in
	 * init; DEVICE_ID_MC is in neither.
	 */
	public static final int DEVICE_ID = DEVICE_ID_QF;
	public static final int[] ALT_DEVICE_IDS = new int[] {DEVICE_ID_MCBD_B, DEVICE_ID_MCBD_A};
	
	public static final String URL_UPDATE_STABLE = "http://update.vendor.example/updates/versions.xml";
	public static final String URL_UPDATE_UNSTABLE = "http://update.vendor.example/updates/unstable/versions.xml";	
	
	public static final int MAX_VISIBLE_LOG_LINES = 1000;
		
	public static final VersionNumber SW_V = new VersionNumber((byte)1, (byte)6, (short)85);
    public static final VersionNumber FW_V0_11 = new VersionNumber((byte)0, (byte)11, (short)579);
    public static final VersionNumber FW_V1_0 = new VersionNumber((byte)1, (byte)0, (short)587);
    public static final VersionNumber FW_V1_1 = new VersionNumber((byte)1, (byte)1, (short)591);        
    public static final VersionNumber FW_V1_3 = new VersionNumber((byte)1, (byte)3, (short)668);        
    public static final VersionNumber FW_V1_4 = new VersionNumber((byte)1, (byte)4, (short)687);        
    public static final VersionNumber FW_V1_5 = new VersionNumber((byte)1, (byte)5, (short)729);        
    public static final VersionNumber FW_V2_0 = new VersionNumber((byte)2, (byte)0, (short)746);        
    public static final VersionNumber FW_V2_1 = new VersionNumber((byte)2, (byte)1, (short)1081);        
    public static final VersionNumber FW_V2_2 = new VersionNumber((byte)2, (byte)2, (short)1100);
    public static final VersionNumber FW_V2_3 = new VersionNumber((byte)2, (byte)3, (short)1346);        
    public static final VersionNumber FW_V2_4 = new VersionNumber((byte)2, (byte)4, (short)1393);        
    public static final VersionNumber FW_V2_4_1413 = new VersionNumber((byte)2, (byte)4, (short)1413);        
    public static final VersionNumber FW_V2_5 = new VersionNumber((byte)2, (byte)5, (short)1691);        
    public static final VersionNumber FW_V2_6 = new VersionNumber((byte)2, (byte)6, (short)2024);        
    public static final VersionNumber BL_V0_6 = new VersionNumber((byte)0, (byte)6, (short)343);        
    public static final VersionNumber U_V0_6 = new VersionNumber((byte)0, (byte)6, (short)343);

    public static final VersionNumber HW_V2_0 = new VersionNumber((byte)2, (byte)0, (short) 0);
	public static final VersionNumber HW_V3_0 = new VersionNumber((byte)3, (byte)0, (short) 0);
	public static final VersionNumber HW_V4_0 = new VersionNumber((byte)4, (byte)0, (short) 0);
    
    public static final VersionNumber MC_HW_V1_0 = new VersionNumber((byte)1, (byte)0, (short) 0);
    
    public static final VersionNumber MCBD_B_HW_V1_0 = new VersionNumber((byte)1, (byte)0, (short) 0);
    
    public static final VersionNumber MCBD_A_HW_V1_0 = new VersionNumber((byte)1, (byte)0, (short) 0);

    @Override
    protected String getDevicePathName() { return "quantiFlash"; }
	
	@Override
    public void init() throws Exception {	
		super.init();
		
		setApplicationTitle("quantiFlash");
		appMode.setMode(AccessMode.USER);
		
		// These four are set before the parameters are read, so that restart-as can still override
		// SoftwareVersion.
		SoftwareVersion = SW_V;
		RequiredApplicationFirmwareVersion = FW_V1_4;
		RequiredBootloaderFirmwareVersion = BL_V0_6;
		RequiredUpdaterFirmwareVersion = U_V0_6;
		
		// command line arguments restart-as, service-mode, service-license and service-pass
		QuantiFlashThread qft = new QuantiFlashThread();
		// Named parameters come from arguments of the form --key=value, and unknown keys are
		// ignored; for example, --service-mode=On turns auto service mode on, while any value
		// other than on, true or 1 turns it off.
		for(String key : parameters.getNamed().keySet()) {
			String value = parameters.getNamed().get(key);
			switch(key) {
				case "restart-as":
					SoftwareVersion = Format.parseVersion(value);						
					break;
				case "service-mode":
					qft.setAutoServiceMode(value.equalsIgnoreCase("on") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("1"));
					break;
				case "service-license":
					qft.setServiceLicense(value);
					break;
				case "service-pass":
					qft.setServicePassphrase(value);
					break;
			}
		}				
		// The configured thread is installed only when no high-level queue exists yet; the casts
		// below assume the queue is a QuantiFlashThread.
		if(!hasHighLevelQueue()) {
			setHighLevelQueue(qft);
		}
		
		// command line argument update
		if(getParameters().getNamed().containsKey("update")) {
			String value = getParameters().getNamed().get("update");
			// A positive value becomes the queue's update timeout, so update=30 gives 30; zero or
			// a negative value gives Integer.MAX_VALUE.
			int argn = Format.parseInt(value);
			((QuantiFlashThread)getHighLevelQueue()).updateTimeout = argn > 0 ? argn: Integer.MAX_VALUE;
		}
		startHighLevelQueue();
		
		// The queue is already running before the USB thread exists; the USB thread is handed to
		// the queue before it is started.
		USBThread ut = new USBThread(new QuantiFlashUsbDevice(getMainDeviceID(), getAlternativeDeviceIDs()));
		((QuantiFlashThread)getHighLevelQueue()).setUSBThread(ut);
		startUsbThread(ut);
		setTcpServer(new QuantiFlashTcpServerThread());
		// The SCPI handler wraps the high-level queue and is served on TCP port 5025 under the key
		// qf.
		setServerHandler("qf", new ScpiTcpServerHandler(5025, new QuantiflashSCPIHandler((QuantiFlashThread) getHighLevelQueue())));
	}
	
	/**
	 * Java versions below 8 load FXML from the j7 subfolder, so Main.fxml becomes
	 * /de/talvatia/quantiflash/templates/j7/Main.fxml there and
	 * /de/talvatia/quantiflash/templates/Main.fxml otherwise.
	 */
	private String getTemplatePath(String templateFXMLFileName) {
		if (getJavaMainVersion() < 8)
			return "/de/talvatia/quantiflash/templates/j7/" + templateFXMLFileName;
		else
			return "/de/talvatia/quantiflash/templates/" + templateFXMLFileName;

	}

	@Override 
	protected void onShow() {			
		// Windows gets one icon, while other systems get five sized icon files.
		if(OSInfo.getOs().equals(OSInfo.OS.WINDOWS)) {
			getPrimaryStage().getIcons().add(new Image(Application.class.getResourceAsStream("/native/icon.png")));
		} else {
			Image icon_16 = new Image(Application.class.getResourceAsStream("/native/icon_16.png"));
			Image icon_32 = new Image(Application.class.getResourceAsStream("/native/icon_32.png"));
			Image icon_64 = new Image(Application.class.getResourceAsStream("/native/icon_64.png"));
			Image icon_128 = new Image(Application.class.getResourceAsStream("/native/icon_128.png"));
			Image icon_256 = new Image(Application.class.getResourceAsStream("/native/icon_256.png"));
			getPrimaryStage().getIcons().addAll(icon_16, icon_32, icon_64, icon_128, icon_256);
		}
				
		try {
			// An IOException from any template stops the remaining menus from loading and is only
			// printed.
			addContent(mainPane, "main", getTemplatePath("Main.fxml"));
				
			addMenu("FILE", getTemplatePath("MenuFile.fxml"));
			MenuController baseMenu = addMenu("HOME", getTemplatePath("MenuHome.fxml"));
			// SPECTRUM is registered with the USER mode and the MULTICOLOR capability, and SERVICE
			// with the SERVICE mode; SCRIPTS exists only on Windows.
			addMenu("SPECTRUM", getTemplatePath("MenuSpectrum.fxml"), AccessMode.USER, Capability.MULTICOLOR);
			addMenu("SETTINGS", getTemplatePath("MenuSettings.fxml"));
			addMenu("SERVICE", getTemplatePath("MenuService.fxml"), AccessMode.SERVICE);
			if(OSInfo.getOs().equals(OSInfo.OS.WINDOWS)) {
				addMenu("SCRIPTS", getTemplatePath("MenuScripts.fxml"));
			}
			addMenu("HELP", getTemplatePath("MenuHelp.fxml"));
			// The HOME menu's controller becomes the base menu.
			getApplicationController().setBaseMenu(baseMenu);
				
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
			
	public static void main(String[] args) {
		launch(args);
	}	
	
	public int getMainDeviceID() { return DEVICE_ID; }
	public int[] getAlternativeDeviceIDs() { return ALT_DEVICE_IDS; }
}
