/*
 * Runs the host side of a USB HID device session as a message-driven thread. Connect, disconnect
 * and incoming-report events from the USB thread arrive as queued messages. handleMessage
 * identifies the firmware with an identify request, then routes each report into appData
 * (application firmware) or bootloaderData (bootloader or updater firmware), and listeners are
 * told through runChangeListeners on the JavaFX thread. additionalRunActions does the timed work,
 * keyed on lastUpdateDeviceData: the identification timeout, parameter polling, authenticated
 * commands one at a time, firmware installation, and the per-AppType queues of busy-command
 * actions. A firmware update spans several device restarts, because pendingFirmwareUpdates
 * outlives each disconnect and every reconnection into bootloader or updater firmware writes the
 * next batch. Application connections also check the update feeds loaded in init and can enter a
 * service system level through a license-based key handshake.
 */
package de.talvatia.quantiflash;

import de.talvatia.application.HighLevelQueueThread;
import de.talvatia.application.Log;
import de.talvatia.application.Message;
import de.talvatia.application.UpdateListener;
import de.talvatia.bootloader.FileHandler;
import de.talvatia.bootloader.hid.BLCommand;
import de.talvatia.bootloader.hid.BLCommandInReport;
import de.talvatia.bootloader.hid.BLCommandOutReport;
import de.talvatia.bootloader.hid.BLGetParamInReport;
import de.talvatia.bootloader.hid.BLGetParamOutReport;
import de.talvatia.bootloader.hid.BLGetSetParameter;
import de.talvatia.bootloader.hid.BLSetParamInReport;
import de.talvatia.bootloader.hid.BLSetParamOutReport;
import de.talvatia.bootloader.hid.ReadDumpInReport;
import de.talvatia.bootloader.hid.ReadDumpOutReport;
import de.talvatia.bootloader.hid.ReadFirmwareMetaInReport;
import de.talvatia.bootloader.hid.ReadFirmwareMetaOutReport;
import de.talvatia.bootloader.hid.WriteFirmwareDataInReport;
import de.talvatia.bootloader.hid.WriteFirmwareDataOutReport;
import de.talvatia.bootloader.hid.WriteFirmwareMetaInReport;
import de.talvatia.bootloader.hid.WriteFirmwareMetaOutReport;
import de.talvatia.bootloader.model.BootloaderData;
import de.talvatia.bootloader.model.Firmware;
import de.talvatia.common.Action;
import de.talvatia.common.BusyCommandAction;
import de.talvatia.common.FileUtil;
import de.talvatia.common.Format;
import de.talvatia.gui.fx.Popup;
import de.talvatia.gui.fx.PopupOptions;
import de.talvatia.hid.CallbackOutReport;
import de.talvatia.hid.ConnectListener;
import de.talvatia.hid.EventInReport;
import de.talvatia.hid.ICommand;
import de.talvatia.hid.IdentifyInReport;
import de.talvatia.hid.IdentifyOutReport;
import de.talvatia.hid.InReport;
import de.talvatia.hid.InReportListener;
import de.talvatia.hid.OutReport;
import de.talvatia.hid.USBThread;
import de.talvatia.hid.UsbDevice;
import de.talvatia.model.AppType;
import de.talvatia.model.StateEnum;
import de.talvatia.model.StatusStruct;
import de.talvatia.model.VersionNumber;
import de.talvatia.model.update.Dependency;
import de.talvatia.model.update.DependencyCheck;
import de.talvatia.model.update.Version;
import de.talvatia.model.update.Versions;
import de.talvatia.net.Http;
import de.talvatia.quantiflash.hid.Command;
import de.talvatia.quantiflash.hid.CommandInReport;
import de.talvatia.quantiflash.hid.CommandOutReport;
import de.talvatia.quantiflash.hid.GetParamInReport;
import de.talvatia.quantiflash.hid.GetParamOutReport;
import de.talvatia.quantiflash.hid.GetSetParameter;
import de.talvatia.quantiflash.hid.ReadShapeDataOutReport;
import de.talvatia.quantiflash.hid.ReadShapeMetaInReport;
import de.talvatia.quantiflash.hid.SetParamInReport;
import de.talvatia.quantiflash.hid.SetParamOutReport;
import de.talvatia.quantiflash.model.AppData;
import de.talvatia.quantiflash.model.CalibrationHandler;
import de.talvatia.quantiflash.model.Capability;
import de.talvatia.quantiflash.model.Feature;
import de.talvatia.quantiflash.model.HardwareConfiguration;
import de.talvatia.quantiflash.model.LEDControl;
import de.talvatia.script.thread.ScriptCommunicator;
import de.talvatia.security.Auth;
import de.talvatia.security.AuthAlgorithm;
import de.talvatia.security.Crypt;
import de.talvatia.security.KeyConfiguration;
import de.talvatia.security.PBKeyGeneration;
import de.talvatia.security.license.AuthCipherKey;
import de.talvatia.security.license.Authentication;
import de.talvatia.security.license.LicenseHandler;
import de.talvatia.security.license.Option;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.JAXB;

/**
 * Overrides the queue thread's hooks init, handleMessage, additionalRunActions, loadPreferences
 * and savePreferences. The listener callbacks registered in setUSBThread only enqueue messages, so
 * connect, disconnect and report handling all pass through handleMessage in queue order.
 */
public class QuantiFlashThread extends HighLevelQueueThread {

    /**
     * Device state while application firmware is connected. do_disconnect replaces it with a fresh
     * instance, so code that keeps an old reference after a disconnect holds stale data; callbacks
     * in this class read it again through getAppData.
     */
    private AppData appData = new AppData();
    /**
     * Device state while bootloader or updater firmware is connected. Unlike appData it is never
     * replaced, so handleUpdates can still read the bootloader serial and firmware version from an
     * earlier bootloader session while the application firmware is connected.
     */
    private BootloaderData bootloaderData = new BootloaderData();
    /**
     * Set by setUSBThread. Most methods use it without a null check, so it must be set before any
     * message is handled; only additionalRunActions tests it for null.
     */
    private USBThread ut;
    /**
     * Created in initConnection only for application firmware. It is null before the first
     * application connection, and after a disconnect it still refers to the last instance.
     */
    private Connector connector = null;
    /**
     * True from a CONNECTED message until a DISCONNECTED message or a logical reset through
     * do_disconnect. Report handling and all device work in additionalRunActions are gated on it.
     */
    private boolean connected = false;
    /**
     * Null while connected but not yet identified. It is filled from the IdentifyInReport firmware
     * type and decides which data model and which report family (application or bootloader) are
     * used.
     */
    protected AppType connectedAppType = null;

    /**
     * Interval in milliseconds between polling rounds while application firmware is connected (10
     * 000 ms).
     */
    protected long updateTimeout = 10 * 1000;
    /**
     * Shared timer for several purposes: the 2 s identification timeout, the 2 s bootloader
     * recheck, the application polling interval and the 1 s gate for pending actions. Some code
     * sets it into the past to pull the next poll forward, or 10 minutes into the future to hold
     * rechecks off during a firmware write.
     */
    protected long lastUpdateDeviceData = 0;

    /**
     * Fair bounded queue of authenticated commands (capacity 0x8000, that is 32768). It is drained
     * one command at a time by handleNextAuthCommand from additionalRunActions.
     */
    private final BlockingQueue<AuthCommand> authCommands = new ArrayBlockingQueue(0x8000, true);
    /**
     * Start time of the authenticated command in progress. Setting it to 0 makes the elapsed time
     * exceed timeoutAuthCommand at once, so the next queued command may start on the next pass.
     */
    private long lastStartingAuthCommand = 0;
    /**
     * A queued authenticated command starts only after this many milliseconds (1500) have passed
     * since lastStartingAuthCommand, unless a reply has reset that timestamp.
     */
    private final long timeoutAuthCommand = 1500;

    // wait time for 2. auth cmd
    private final long waitAfterAuthCommand = 400;
    /**
     * Firmware images still to be written; null means no update is pending. Entries are removed as
     * each batch is sent, and the list is set back to null when empty or on a write error.
     */
    private List<Firmware> pendingFirmwareUpdates = null;
    /**
     * Popup that shows firmware update progress. It is read and written from both this thread and
     * the JavaFX thread, hence the synchronized accessors.
     */
    private Popup popupFirmwareUpdate = null;
    /**
     * Total number of firmware images counted when the update popup is first created. It is used
     * for the "Step n/m" label and reset to 0 when the update ends.
     */
    private int stepsFirmwareUpdates = 0;

    /**
     * One action queue per AppType. Queues for the connected firmware type run only under the
     * conditions in additionalRunActions, while the COMMON queue runs on every pass whether or not
     * a device is connected.
     */
    private final ConcurrentHashMap<AppType, QuantiFlashThread.AppTypeActions> pendingAppTypeActions = new ConcurrentHashMap<>();

    /**
     * Merged list of versions from the update feeds read in init. It stays null when the main feed
     * could not be read, which turns off handleUpdates.
     */
    protected Versions updateVersions = null;
    /**
     * Session-only flag set by the "Ask me later" button. savePreferences does not store it, so
     * the update popup comes back after a restart.
     */
    private boolean askMeLaterUpdates = false;
    /**
     * Software version the user chose to ignore. Only newer software versions are offered, and the
     * value is persisted as an int property.
     */
    private VersionNumber ignoredUpdateSWVersion = null;
    /**
     * Firmware version the user chose to ignore, handled like the software one.
     */
    private VersionNumber ignoredUpdateFWVersion = null;
    /**
     * When true, handleUpdates offers nothing. It is persisted through the ignoredUpdates
     * property.
     */
    private boolean ignoredAllUpdates = false;

    /**
     * When set, each application connection tries to enter the service system level after the
     * hardware version reply arrives.
     */
    private boolean autoServiceMode = false;
    /**
     * Optional path to a service license file. An empty value, or a path that does not exist,
     * falls back to the default locations searched in initConnection.
     */
    private String serviceLicense = "";
    /**
     * Passphrase handed to Auth.getAuthKey, but only when the license's key generation is not
     * PBKeyGeneration.NONE.
     */
    private String servicePassphrase = "";

    /**
     * Returns the current instance, which changes on every disconnect.
     */
    @Override
    public AppData getAppData() {
        return appData;
    }

    public BootloaderData getBootloaderData() {
        return bootloaderData;
    }

    public USBThread getUSBThread() {
        return ut;
    }

    public Connector getConnector() {
        return connector;
    }

    /**
     * Both registered listeners are called from the USB thread and do nothing but enqueue a
     * Message. Connect, disconnect and incoming reports are therefore all processed later by
     * handleMessage, in the order they were queued.
     */
    public void setUSBThread(USBThread ut) {
        this.ut = ut;
        ut.addConnectListener(new ConnectListener() {

            @Override
            public void disconnect() {
                try {
                    // If the wait to enqueue is interrupted, the stack trace is printed and the
                    // disconnect event is lost; the device state then stays connected until a
                    // later message.
                    addMessage(new Message(Message.MessageType.DISCONNECTED));
                } catch (InterruptedException ex) {
                    System.err.println("USBThread disconnect Interrupted Exception");
                    ex.printStackTrace();
                }
            }

            @Override
            public void connect() {
                try {
                    // A lost CONNECTED message means do_connect never runs, so no identify request
                    // is sent for this connection.
                    addMessage(new Message(Message.MessageType.CONNECTED));
                } catch (InterruptedException ex) {
                    System.err.println("USBThread connect Interrupted Exception");
                    ex.printStackTrace();
                }
            }
        });
        ut.addInReportListener(new InReportListener() {
            @Override
            public void incomming(InReport report) throws InterruptedException {
                // Unlike the connect callbacks, an interrupt here is not caught and goes back to
                // the USB thread through the listener's throws clause.
                addMessage(new Message(Message.MessageType.REPORT, report));
            }
        });
    }

    /**
     * Not synchronized, unlike getConnectedAppType; it returns the plain field as last written.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Synchronized with do_connect and do_disconnect, which also hold the monitor while they
     * change the type.
     */
    public synchronized AppType getConnectedAppType() {
        return connectedAppType;
    }

    public synchronized Popup getPopupFirmwareUpdate() {
        return popupFirmwareUpdate;
    }

    public synchronized void setPopupFirmwareUpdate(Popup popupFirmwareUpdate) {
        this.popupFirmwareUpdate = popupFirmwareUpdate;
    }

    public synchronized int getStepsFirmwareUpdates() {
        return stepsFirmwareUpdates;
    }

    public synchronized void setStepsFirmwareUpdates(int stepsFirmwareUpdates) {
        this.stepsFirmwareUpdates = stepsFirmwareUpdates;
    }

    /**
     * Set from the JavaFX button handler in handleUpdates; it is never cleared within this class.
     */
    public synchronized void setAskMeLaterUpdates(boolean askMeLaterUpdates) {
        this.askMeLaterUpdates = askMeLaterUpdates;
    }

    public boolean isIgnoredAllUpdates() {
        return ignoredAllUpdates;
    }

    public void setIgnoredAllUpdates(boolean ignoredAllUpdates) {
        this.ignoredAllUpdates = ignoredAllUpdates;
    }

    public VersionNumber getIgnoredUpdateSWVersion() {
        return ignoredUpdateSWVersion;
    }

    public void setIgnoredUpdateSWVersion(VersionNumber ignoredUpdateSWVersion) {
        this.ignoredUpdateSWVersion = ignoredUpdateSWVersion;
    }

    public VersionNumber getIgnoredUpdateFWVersion() {
        return ignoredUpdateFWVersion;
    }

    public void setIgnoredUpdateFWVersion(VersionNumber ignoredUpdateFWVersion) {
        this.ignoredUpdateFWVersion = ignoredUpdateFWVersion;
    }

    /**
     * Sets the user preference file, runs the base initialisation and then loads the update feeds
     * over HTTP. Every failure is printed and swallowed, so the thread starts even without update
     * information.
     */
    @Override
    protected void init() {
        // Set before super.init so the base class works with this file; the property reads below
        // run only after both steps.
        this.setPreferenceFile(new File(Application.getInstance().getAppDataPath() + File.separator + "user.properties"));
        super.init();
        try {
            // The HTTP client is built with the application title and software version, and the
            // same pair is used for every feed request here.
            Http http = new Http(Application.getInstance().getApplicationTitle(), Application.getInstance().getSoftwareVersion());
            // Main feed. If it returns null, neither the unstable feed nor the custom repository
            // is fetched, and updateVersions stays null.
            String strVersions = http.get("http://update.vendor.example/updates/versions.xml");
            if (strVersions != null) {
                updateVersions = JAXB.unmarshal(new StringReader(strVersions), Versions.class);
                // Unstable versions are merged in only when the updateUnstableVersions preference
                // is true (default false).
                if (getBooleanProperty(Const.Properties.updateUnstableVersions.name(), false)) {
                    strVersions = http.get("http://update.vendor.example/updates/unstable/versions.xml");
                    if (strVersions != null) {
                        Versions tmpVersions = JAXB.unmarshal(new StringReader(strVersions), Versions.class);
                        if (tmpVersions != null) {
                            // Entries are appended without removing duplicates; handleUpdates
                            // later keeps only the highest qualifying version per type.
                            updateVersions.versions.addAll(tmpVersions.versions);
                        }
                    }
                }
                // Optional extra feed URL from the updateRepository preference. The empty default
                // skips it.
                String updateDir = getProperty(Const.Properties.updateRepository.name(), "");
                if (updateDir.length() > 0) {
                    strVersions = http.get(updateDir);
                    if (strVersions != null) {
                        Versions tmpVersions = JAXB.unmarshal(new StringReader(strVersions), Versions.class);
                        if (tmpVersions != null) {
                            updateVersions.versions.addAll(tmpVersions.versions);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Notifies every update listener on the JavaFX thread. connectedAppType and the data objects
     * are read when the runnable executes, not when it is posted, so a state change in between
     * affects what listeners receive. Application firmware sends appData, bootloader or updater
     * firmware sends bootloaderData. With no identified type only DISCONNECT is delivered, with
     * null data, and every other type is dropped.
     */
    private void runChangeListeners(final QuantiFlashUpdateType type) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                for (UpdateListener l : updateListeners) {
                    if (connectedAppType != null) {
                        if (connectedAppType.equals(AppType.APPLICATION)) {
                            l.update(type, appData);
                        } else if (connectedAppType.equals(AppType.BOOTLOADER) || connectedAppType.equals(AppType.UPDATER)) {
                            l.update(type, bootloaderData);
                        }
                    } else {
                        if (type.equals(QuantiFlashUpdateType.DISCONNECT)) {
                            l.update(type, null);
                        }
                    }
                }
            }
        });
    }

    /**
     * Starts a connection: clears the identified type and registers only the three report classes
     * needed for identification. It stamps lastUpdateDeviceData so additionalRunActions can apply
     * its 2 s identification timeout, and sends the identify request. The reply arrives as a
     * REPORT message and reaches initConnection.
     */
    private synchronized void do_connect() {
        connected = true;
        connectedAppType = null;
        ut.registerReportClass(new EventInReport());
        ut.registerReportClass(new IdentifyOutReport());
        ut.registerReportClass(new IdentifyInReport());
        lastUpdateDeviceData = System.currentTimeMillis();
        ut.sendOutReport(new IdentifyOutReport());
    }

    /**
     * Ends the logical connection. It does not close the USB link, and it leaves
     * pendingFirmwareUpdates untouched, so a firmware update continues when the device comes back
     * in bootloader or updater mode. connectedAppType is null before the listeners run, so they
     * get DISCONNECT with null data.
     */
    protected synchronized void do_disconnect() {
        connected = false;
        connectedAppType = null;
        // All report classes are removed, including the bootloader and application ones registered
        // in initConnection; do_connect registers the identification set again.
        ut.unregisterAllReportClasses();
        appData = new AppData();
        runChangeListeners(QuantiFlashUpdateType.DISCONNECT);
    }

    /**
     * Checks message types with separate if statements rather than else-if, so one message passes
     * every matching block in turn. Reports are dispatched by the identified firmware type;
     * FIRMWARE_UPDATE, SET_CONTROL_VALUE and SET_COMBOBOX_INDEX messages come from other threads
     * through addMessage.
     */
    @Override
    protected void handleMessage(Message message) {
        Log.debug("hlq msg: " + message);
        if (message.getType().equals(Message.MessageType.CONNECTED)) {
            do_connect();
        }
        if (message.getType().equals(Message.MessageType.DISCONNECTED)) {
            do_disconnect();
        }
        if (message.getType().equals(Message.MessageType.REPORT)) {
            // Incoming reports are ignored while not connected; this drops late replies that
            // arrive after do_disconnect.
            if ((message.getData() instanceof InReport) && connected) {
                // Before identification only the identify reply is used and every other incoming
                // report is dropped.
                if (connectedAppType == null) {
                    if (message.getData() instanceof IdentifyInReport) {
                        initConnection((IdentifyInReport) message.getData());
                    }
                } else {
                    switch (connectedAppType) {
                        // An identify reply seen in the UNKNOWN state clears the type and calls
                        // handleMessage again, so the same message takes the unidentified path
                        // into initConnection.
                        case UNKNOWN:
                            if (message.getData() instanceof IdentifyInReport) {
                                connectedAppType = null;
                                handleMessage(message);
                            }
                            break;
                        case UPDATER:
                        case BOOTLOADER:
                            // The bootloader model parses the report and returns the kind of
                            // change it made, or null. DATA is sent after every report either way,
                            // so listeners refresh even when nothing specific changed.
                            QuantiFlashUpdateType blt = (QuantiFlashUpdateType) bootloaderData.updateFromHIDInReport((InReport) message.getData());
                            if (message.getData() instanceof ReadFirmwareMetaInReport) {
                                if (((ReadFirmwareMetaInReport) message.getData()).slot == 1) {
                                }
                            }
                            if (blt != null) {
                                runChangeListeners(blt);
                            }
                            runChangeListeners(QuantiFlashUpdateType.DATA);
                            break;
                        case APPLICATION:
                            // Same parsing step for application firmware. appData returns the
                            // change kind or null, and the extra requests below depend on the
                            // report's class.
                            QuantiFlashUpdateType qft = (QuantiFlashUpdateType) appData.updateFromHIDInReport((InReport) message.getData());
                            // if data pulse shape received send Data Requests
                            if (message.getData() instanceof ReadShapeMetaInReport) {
                                ReadShapeMetaInReport mpShape = (ReadShapeMetaInReport) message.getData();
                                // appData prepares tmpPulseShapes for a slot while it parses the
                                // meta report. When that entry exists, one data request is sent
                                // per packet index from 0 to getNumberOfPackets()-1, and each
                                // reply then fills the shape.
                                if (appData.tmpPulseShapes[mpShape.slot] != null) {
                                    for (short packet = 0; packet < appData.tmpPulseShapes[mpShape.slot].getNumberOfPackets(); packet++) {
                                        ut.sendOutReport(new ReadShapeDataOutReport(mpShape.slot, packet));
                                    }
                                }
                            }
                            // Event type 1 is handled as a failure tied to an out report
                            // (getOutReport), and type 2 as a device error with no out report.
                            if (message.getData() instanceof EventInReport) {
                                final EventInReport eInReport = (EventInReport) message.getData();
                                if (eInReport.getEventType() == 1) {
                                    // extract out report from event
                                    OutReport outReport = eInReport.getOutReport();
                                    // show error message if no error callback is set
                                    if ((outReport == null) || (outReport.getOnError() == null)) {
                                        // An event code of 0 shows nothing. Without an out report,
                                        // or without an onError callback on it, the popup below is
                                        // the only sign of the failure.
                                        if (eInReport.getEventCode() != 0) {
                                            Platform.runLater(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // error code 6: access error
                                                    if (eInReport.getEventCode() == 6) {
                                                        // Event codes 6 (access) and 3 (parameter) get their
                                                        // own texts; every other code shows the code plus
                                                        // the first 13 bytes of the event data in hex.
                                                        Application.getInstance().showPopupMessage("Access Error: " + eInReport.getEventCode() + ", " + DatatypeConverter.printHexBinary(Arrays.copyOf(eInReport.getData(), 13)));
                                                    }
                                                    // parameter error
                                                    else if (eInReport.getEventCode() == 3) {

                                                        // parameter that caused the error
                                                        String errorText = "Parameter Error: ";

                                                        // A parameter error from a SetParam request names
                                                        // the key and the rejected value, formatted the way
                                                        // that parameter is entered. Any other out report
                                                        // falls back to the raw hex form.
                                                        if (eInReport.getOutReport() instanceof SetParamOutReport) {
                                                            SetParamOutReport report = (SetParamOutReport) eInReport.getOutReport();

                                                            // varing parameters (with value text fields) will be handled individually
                                                            switch (report.getKey()) {
                                                                case PULSE_DURATION:
                                                                    // The duration is sent as an integer and shown
                                                                    // divided by 1000; for example, a rejected value of
                                                                    // 2500 is shown as 2.5.
                                                                    errorText += "invalid value " + Format.formatFloat((float) report.getIntValue() / 1000.0f);
                                                                    break;
                                                                case PULSE_INTENSITY_LOG:
                                                                    errorText += "invalid value " + Format.formatFloat(report.getFloatValue());
                                                                    break;
                                                                case PULSE_INTENSITY_LINEAR:
                                                                    // handle manual mode differently
                                                                    if (appData.getActivePulseSettings().ledControl.get().equals(LEDControl.MANUALLY)) {
                                                                        // In manual LED control the float is shown by plain
                                                                        // string concatenation rather than through
                                                                        // Format.formatFloat.
                                                                        errorText += "invalid value " + report.getFloatValue();
                                                                    } else {
                                                                        errorText += "invalid value " + Format.formatFloat(report.getFloatValue());
                                                                    }
                                                                    break;
                                                                case AUTO_PARAM_SLOPE:
                                                                case AUTO_PARAM_MAX_VOLTAGE:
                                                                case MAX_AUTO_INTENSITY_LINEAR:
                                                                case CALIB_TABLE_DURATION_FACTOR:
                                                                    errorText += "invalid value " + Format.formatFloat(report.getFloatValue());
                                                                    break;
                                                                case MANUAL_INTENSITY:
                                                                    // Firmware from 2.3 on sends MANUAL_INTENSITY as an
                                                                    // integer, and older firmware as a float, so the
                                                                    // matching accessor is used.
                                                                    if ((appData.device.firmware.get()).leastwise(Application.FW_V2_3)) {
                                                                        errorText += "invalid value " + report.getIntValue();
                                                                    } else {
                                                                        errorText += "invalid value " + report.getFloatValue();
                                                                    }
                                                                    break;
                                                                default:
                                                                    errorText += "invalid value " + report.getIntValue();
                                                                    break;
                                                            }
                                                            // The key name is shown lowercased with underscores
                                                            // turned into spaces and passed through
                                                            // Format.ucwords, followed by a period.
                                                            errorText += " for " + Format.ucwords(report.getKey().toString().toLowerCase().replace("_", " ")) + ".";
                                                        } else {
                                                            errorText += eInReport.getEventCode() + ", " + DatatypeConverter.printHexBinary(Arrays.copyOf(eInReport.getData(), 13));
                                                        }

                                                        Application.getInstance().showPopupMessage(errorText);
                                                    }
                                                    // other report errors
                                                    else {
                                                        Application.getInstance().showPopupMessage("Report Error: " + eInReport.getEventCode() + ", " + DatatypeConverter.printHexBinary(Arrays.copyOf(eInReport.getData(), 13)));
                                                    }
                                                }
                                            });
                                        }
                                    }
                                    // update on parameter error
                                    if (outReport != null && outReport instanceof SetParamOutReport) {
                                        // After a rejected SetParam (code 3) the parameter is read
                                        // back from the device so the UI shows the value that
                                        // actually applies. clear() sets the buffer position to 0,
                                        // so extractBufferData reads the failed request from its
                                        // start and the new GetParam request takes over its key
                                        // fields.
                                        if (eInReport.getEventCode() == 3) {
                                            // update value if invalid parameter
                                            GetParamOutReport getParamOutReport = new GetParamOutReport();
                                            getParamOutReport.extractBufferData(outReport.asByteBuffer().clear());
                                            ut.sendOutReport(getParamOutReport);
                                        }
                                    }

                                } else if (eInReport.getEventType() == 2) {
                                    Platform.runLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Event code 269 gets its own text; every other device
                                            // error code is shown as a number.
                                            if (eInReport.getEventCode() == 269) {
                                                Application.getInstance().showPopupMessage("Device Error: No Calibration!");
                                            } else {
                                                Application.getInstance().showPopupMessage("Device Error: " + eInReport.getEventCode());
                                            }
                                        }
                                    });

                                }
                            }
                            if (message.getData() instanceof SetParamInReport) {
                                SetParamInReport setParamInReport = (SetParamInReport) message.getData();
                                // after setting one intensity request the other one to update the value
                                if (setParamInReport.getKey().equals(GetSetParameter.PULSE_INTENSITY_LOG)) {
                                    // Log and linear intensity are both requested here: setting
                                    // either one is followed by a read of the other, keeping the
                                    // two views in step.
                                    ut.sendOutReport(new GetParamOutReport(GetSetParameter.PULSE_INTENSITY_LINEAR, 0));
                                } else if (setParamInReport.getKey().equals(GetSetParameter.PULSE_INTENSITY_LINEAR)) {
                                    ut.sendOutReport(new GetParamOutReport(GetSetParameter.PULSE_INTENSITY_LOG, 0));
                                }
                                // get also other parameter
                                if (setParamInReport.getKey().equals(GetSetParameter.COUNT_RATE)) {
                                    // A changed count rate is followed by a read of the maximum
                                    // possible duration, and a changed duration by a read of the
                                    // maximum repetition.
                                    connector.requestParameter(GetSetParameter.MAX_POSSIBLE_DURATION);
                                } else if (setParamInReport.getKey().equals(GetSetParameter.PULSE_DURATION)) {
                                    connector.requestParameter(GetSetParameter.MAX_POSSIBLE_REPETITION);
                                }

                                // check manual intensity dependencies (service mode only)
                                if (appData.device.statusFields.get().state.equals(StateEnum.SERVICE)
                                        && appData.getActivePulseSettings().ledControl.get().equals(LEDControl.MANUALLY)
                                        && (setParamInReport.getKey().equals(GetSetParameter.PULSE_INTENSITY_LINEAR)
                                        || setParamInReport.getKey().equals(GetSetParameter.MANUAL_INTENSITY))) {
                                    // Set here and cleared only in the callback of the photodiode
                                    // poti request, the last of the three reads, so the flag stays
                                    // true until that reply has been handled.
                                    appData.intensityDependenciesUpdate.set(true);
                                    connector.requestChannelParameter(GetSetParameter.PULSE_OFFSET, appData.device.activeChannel.get());
                                    connector.requestChannelParameter(GetSetParameter.FEEDBACK_POTI, appData.device.activeChannel.get());
                                    connector.requestSubkeyParameter(GetSetParameter.PHOTODIODE_POTI, appData.device.activeChannel.get(), new CallbackOutReport() {
                                        @Override
                                        public Integer call(OutReport ret, InReport report) throws Exception {
                                            getAppData().intensityDependenciesUpdate.set(false);
                                            return null;
                                        }
                                    });
                                }

                                // reset update timer on intensity set
                                if (setParamInReport.getKey().equals(GetSetParameter.PULSE_INTENSITY_LOG)
                                        || setParamInReport.getKey().equals(GetSetParameter.PULSE_INTENSITY_LINEAR)
                                        || setParamInReport.getKey().equals(GetSetParameter.MANUAL_INTENSITY)) {
                                    // Pulls the next poll forward. With updateTimeout at 10 000 ms
                                    // the timer is set to now minus 9800, so the elapsed-time
                                    // check in additionalRunActions passes about 200 ms later
                                    // instead of after 10 s.
                                    lastUpdateDeviceData = System.currentTimeMillis() - updateTimeout + 200;
                                }
                            }

                            if (qft != null) {
                                runChangeListeners(qft);
                            }
                            // Listeners always get a DATA notice for every application report,
                            // after the specific change kind (if any) from appData.
                            runChangeListeners(QuantiFlashUpdateType.DATA);
                            break;
                        default:
                            break;
                    }
                }
            }
            // forward message to usb thread
            if ((message.getData() instanceof OutReport) && connectedAppType != null) {
                // Outgoing reports queued as REPORT messages, as _runAuthCommand and
                // enterSystemLevel do, are sent only once a firmware type is identified. Before
                // that they are dropped. A REPORT message goes through both the incoming and the
                // outgoing checks.
                ut.sendOutReport((OutReport) message.getData());
            }
        }

        // Starts a firmware update from a list of images. Application firmware is asked to restart
        // into its bootloader. Unknown, unidentified or updater states get a popup asking the user
        // to power-cycle the device. Bootloader firmware gets no action here; additionalRunActions
        // starts the write within 2 s.
        if (message.getType().equals(Message.MessageType.FIRMWARE_UPDATE) && (message.getData() instanceof List)) {
            List<Firmware> firmwares = (List<Firmware>) message.getData();
            if (firmwares != null) {
                // The list is stored before any device command, because the install only starts on
                // a later reconnection or bootloader recheck.
                pendingFirmwareUpdates = firmwares;
                if ((connectedAppType != null) && connectedAppType.equals(AppType.APPLICATION)) {
                    ut.sendOutReport(new CommandOutReport(Command.START_BOOTLOADER, null));
                } else if ((connectedAppType == null) || !connectedAppType.equals(AppType.BOOTLOADER)) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            PopupOptions popupFUOpt = new PopupOptions();
                            popupFUOpt.closeOnClick = false;
                            popupFUOpt.autoHide = false;
                            // The popup cannot be closed by clicking, and it is kept as the
                            // firmware update popup, so updateWithPendingFirmwareUpdates reuses it
                            // to show progress.
                            Popup popup = Application.getInstance().showPopupMessage("Please turn off, connect (if disconnected)\nand turn on the device.", popupFUOpt);
                            setPopupFirmwareUpdate(popup);
                        }
                    });
                }
            }
        }

        if (message.getType().equals(Message.MessageType.SET_CONTROL_VALUE)) {
            if (message.getData() instanceof ScriptCommunicator.PackageSetTextField) {
                final ScriptCommunicator.PackageSetTextField valueWithTextField = (ScriptCommunicator.PackageSetTextField) message.getData();
                // Script values are applied only to enabled, editable text fields. Firing an
                // ActionEvent runs the field's onAction handler, as if the user had confirmed the
                // input.
                if (!valueWithTextField.getTextField().isDisabled() && valueWithTextField.getTextField().isEditable()) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            valueWithTextField.getTextField().setText(valueWithTextField.valueToSet);
                            valueWithTextField.getTextField().fireEvent(new ActionEvent(valueWithTextField.getTextField(), valueWithTextField.getTextField()));
                        }
                    });
                }
            } else if (message.getData() instanceof ScriptCommunicator.PackageSetComboBoxString) {
                final ScriptCommunicator.PackageSetComboBoxString valueWithComboBox = (ScriptCommunicator.PackageSetComboBoxString) message.getData();
                // An editable combo box accepts any string. A non-editable one is changed only
                // when the value is already among its items, and otherwise the request is ignored.
                if (valueWithComboBox.getComboBox().isEditable()) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            valueWithComboBox.getComboBox().setValue(valueWithComboBox.valueToSet);
                            valueWithComboBox.getComboBox().fireEvent(new ActionEvent(valueWithComboBox.getComboBox(), valueWithComboBox.getComboBox()));
                        }
                    });
                } else if (valueWithComboBox.getComboBox().getItems().contains(valueWithComboBox.valueToSet)) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            valueWithComboBox.getComboBox().getSelectionModel().select(valueWithComboBox.valueToSet);
                            valueWithComboBox.getComboBox().fireEvent(new ActionEvent(valueWithComboBox.getComboBox(), valueWithComboBox.getComboBox()));
                        }
                    });
                }
            }
        }
        if (message.getType().equals(Message.MessageType.SET_COMBOBOX_INDEX) && (message.getData() instanceof ScriptCommunicator.PackageSetComboBoxString)) {
            final ScriptCommunicator.PackageSetComboBoxString packageSetComboBox = (ScriptCommunicator.PackageSetComboBoxString) message.getData();
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The value is parsed as an item index. A non-numeric string prints a
                        // stack trace and changes nothing.
                        packageSetComboBox.getComboBox().getSelectionModel().select(Integer.parseInt(packageSetComboBox.valueToSet));
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Device work runs only while a connection is logically open and the USB thread and device
     * report alive and connected. The COMMON action queue at the end runs regardless.
     */
    @Override
    protected void additionalRunActions() {
        if (connected && ut != null && ut.isAlive() && ut.getDevice() != null && ut.getDevice().isConnected()) {
            if (connectedAppType == null) {
                // reset if no identification response
                if (System.currentTimeMillis() - lastUpdateDeviceData > 2000) {
                    // No identify reply within 2000 ms of do_connect shows an error and resets the
                    // logical connection. The USB device stays attached, but nothing more happens
                    // until a new CONNECTED message.
                    Platform.runLater(new Runnable() {

                        @Override
                        public void run() {
                            Application.getInstance().showPopupMessage("Error: Can not identify firmware!\nPlease update the firmware.");
                        }
                    });
                    do_disconnect();
                }
            } else {
                switch (connectedAppType) {
                    case UPDATER:
                    case BOOTLOADER:
                        // check recheck with wait period for firmware update
                        if (System.currentTimeMillis() - lastUpdateDeviceData > 2000) {
                            // Bootloader and updater connections recheck every 2 s for a pending
                            // firmware update. updateWithPendingFirmwareUpdates then moves the
                            // timer 10 minutes ahead, which holds the rechecks off while images
                            // are written.
                            lastUpdateDeviceData = System.currentTimeMillis();
                            if (pendingFirmwareUpdates != null) {
                                updateWithPendingFirmwareUpdates();
                            }
                        }
                        break;
                    case APPLICATION:
                        // read new device data
                        if (System.currentTimeMillis() - lastUpdateDeviceData > updateTimeout) {
                            // Each polling round reads battery, current, feedback and CPU values.
                            // The replies update appData through the REPORT path in handleMessage.
                            lastUpdateDeviceData = System.currentTimeMillis();
                            // always request battery charge state
                            ut.sendOutReport(new GetParamOutReport(GetSetParameter.BATTERY_CHARGE_STATE, 0));

                            ut.sendOutReport(new GetParamOutReport(GetSetParameter.BATTERY_VOLTAGE, 0));
                            ut.sendOutReport(new GetParamOutReport(GetSetParameter.BATTERY_REMAINING_CAPACITY, 0));
                            ut.sendOutReport(new GetParamOutReport(GetSetParameter.BATTERY_TEMPERATURE, 0));
                            ut.sendOutReport(new GetParamOutReport(GetSetParameter.BATTERY_CURRENT, 0));
                            ut.sendOutReport(new GetParamOutReport(GetSetParameter.BATTERY_REMAINING_TIME, 0));

                            ut.sendOutReport(new GetParamOutReport(GetSetParameter.CURRENT_FL, 0));
                            ut.sendOutReport(new GetParamOutReport(GetSetParameter.CURRENT_TR, 0));
                            ut.sendOutReport(new GetParamOutReport(GetSetParameter.FEEDBACK_FL, 0));
                            // read PEAK only for FW < 1.5
                            if (!appData.device.firmware.get().leastwise(Application.FW_V1_5)) {
                                // The FEEDBACK_PEAK read is skipped for firmware 1.5 and newer.
                                ut.sendOutReport(new GetParamOutReport(GetSetParameter.FEEDBACK_PEAK, 0));
                            }

                            ut.sendOutReport(new GetParamOutReport(GetSetParameter.CPU_TEMPERATURE, 0));
                            ut.sendOutReport(new GetParamOutReport(GetSetParameter.CPU_VREF, 0));
                        }
                        if (!authCommands.isEmpty()) {
                            // A queued command starts only when the previous one has ended
                            // (timestamp reset to 0) or more than 1500 ms have passed since it
                            // started.
                            if (System.currentTimeMillis() - lastStartingAuthCommand > timeoutAuthCommand) {
                                try {
                                    handleNextAuthCommand();
                                } catch (InterruptedException ex) {
                                    System.err.println("QFT Auth Interrupted Exception");
                                    ex.printStackTrace();
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }

                // pending actions of the connected app type
                if (System.currentTimeMillis() - lastUpdateDeviceData > 1000) {
                    // Pending actions wait while a firmware update is pending or authenticated
                    // commands are queued, and also for the first second after a poll. Example:
                    // with a poll at t=0 the gate opens from t>1000 ms, and each pass then moves
                    // the queue on until the next poll at t=10 000 ms.
                    if ((pendingFirmwareUpdates == null) && authCommands.isEmpty()) {
                        if (pendingAppTypeActions.containsKey(connectedAppType)) {
                            // One action runs at a time per type: a new one is started only when
                            // none is running, otherwise the current one is stepped again.
                            AppTypeActions actions = pendingAppTypeActions.get(connectedAppType);
                            if (!actions.isProcessing() && actions.hasActions()) {
                                // get acion, init and start it
                                actions.handleNextAction();
                            } else if (actions.isProcessing()) {
                                // handle action and update
                                actions.handleCurrentAction();
                            }
                        }
                    }
                }
            }
        }
        // The COMMON queue ignores the connection state and the gates above, so its actions
        // advance on every pass of this method.
        if (pendingAppTypeActions.containsKey(AppType.COMMON)) {
            AppTypeActions actions = pendingAppTypeActions.get(AppType.COMMON);
            if (!actions.isProcessing() && actions.hasActions()) {
                // get acion, init and start it
                actions.handleNextAction();
            } else if (actions.isProcessing()) {
                // handle action and update
                actions.handleCurrentAction();
            }
        }
    }

    /**
     * Waits up to one second for space in the queue. If the queue is still full, offer returns
     * false and the command is dropped without notice.
     */
    public void runAuthCommand(Command cmd, short cmdParam, int params[], byte[] key, Callback<Object, Object> onSuccess) throws InterruptedException {
        authCommands.offer(new AuthCommand(cmd, cmdParam, params, key, onSuccess), 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * Starts the next queued command, but only for application firmware; in any other state the
     * queue is left as it is. take() does not block, because the queue was checked non-empty just
     * before.
     */
    public void handleNextAuthCommand() throws InterruptedException {
        if (connectedAppType == null) {
            return;
        }

        switch (connectedAppType) {
            case APPLICATION:
                if (!authCommands.isEmpty()) {
                    lastStartingAuthCommand = System.currentTimeMillis();
                    // The start time is stamped before sending, so the 1500 ms window in
                    // additionalRunActions counts from here.
                    _runAuthCommand(authCommands.take(), 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs one round of the authenticated-command handshake by queuing a CommandOutReport as a
     * REPORT message. The device replies with a state in cmdParam. For state 1, the success
     * callback computes a MAC and calls this method again with cmdParam 2 and the extended
     * parameter array. State 4 calls onSuccess, and states 0, 2 and 3 end the attempt. tryNo
     * counts the response rounds.
     */
    private void _runAuthCommand(final AuthCommand ac, final int tryNo) throws InterruptedException {
        if (connectedAppType == null) {
            return;
        }

        switch (connectedAppType) {
            case APPLICATION:
                // Both callbacks are attached to the out report, and the USB thread calls them
                // with the matching reply or error event.
                addMessage(new Message(Message.MessageType.REPORT, (new CommandOutReport(ac.cmd, ac.cmdParam, ac.params)).setOnSuccess(new CallbackOutReport() {
                    @Override
                    public Integer call(OutReport ret, InReport report) throws Exception {
                        if (report instanceof CommandInReport) {
                            CommandInReport acmdr = (CommandInReport) report;
                            short cmdParam = acmdr.getCmdParam();
                            int[] params = acmdr.getParams();
                            // remember command (pos 0) and system level (pos 1)
                            params[0] = ac.params[0];
                            // The reply's params array is reused for the next round, so the
                            // original command (index 0) and, when given, the system level (index
                            // 1) are written back into it. A 0 at index 1 keeps the device's
                            // value.
                            if (ac.params[1] != 0) {
                                params[1] = ac.params[1];
                            }
                            switch (cmdParam) {
                                case 0:
                                    Log.error("cmd auth = none!");
                                    lastStartingAuthCommand = 0;
                                    break;
                                // client nonce requested
                                case 1:
                                    // Response rounds are allowed while tryNo is 0 through 10, so
                                    // at most 11 MACs are sent for one command.
                                    if (tryNo <= 10) {
                                        // The 16-byte little-endian device block holds the vendor
                                        // ID, product ID, device serial number and command, one
                                        // int each, in that order.
                                        ByteBuffer deviceInfo = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
                                        deviceInfo.putInt(ut.getDevice().getVENDOR_ID());
                                        deviceInfo.putInt(ut.getDevice().getPRODUCT_ID());
                                        deviceInfo.putInt(appData.device.serialNumber.get());
                                        deviceInfo.putInt(params[0]);
                                        ByteBuffer challengeResponse = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
                                        // asIntBuffer keeps the little-endian order of the buffer,
                                        // so params[2] to params[5] become the 16 bytes of
                                        // challenge data.
                                        challengeResponse.asIntBuffer().put(params, 2, 4);
                                        short nextCmdParam = 2;
                                        // The algorithm comes from the low byte of params[1]. As
                                        // enterSystemLevel packs the algorithm into bits 0-7 and
                                        // the key configuration above them, a value of 0x0103
                                        // selects algorithm 3.
                                        byte[] mac = Auth.createMAC(AuthAlgorithm.getEnum(params[1] & 0xFF), new KeyConfiguration(0), ac.key, new int[0], new Crypt.DeviceInfo(), deviceInfo.array(), challengeResponse.array());
                                        if (mac != null) {
                                            // write mac to params
                                            ByteBuffer macBytes = ByteBuffer.wrap(mac).order(ByteOrder.LITTLE_ENDIAN);
                                            for (int i = 0; i < (macBytes.capacity() / 4); i++) {
                                                // The MAC is copied as little-endian ints from
                                                // params[6] onward; for example, a 32-byte MAC fills
                                                // params[6] to params[13]. The reply array must be
                                                // long enough to hold them.
                                                params[i + 6] = macBytes.getInt();
                                            }
                                            Thread.sleep(50);
                                            // The next round goes through the message queue like
                                            // the first one. The 50 ms pause runs on the thread
                                            // that called the success callback.
                                            _runAuthCommand(new AuthCommand(ac.cmd, nextCmdParam, params, ac.key, ac.onSuccess), tryNo + 1);
                                        } else {
                                            Log.error("cmd auth failed!");
                                        }
                                    } else {
                                        // After the last allowed round the timestamp is reset, so
                                        // the next queued command can start on the next pass.
                                        Log.error("cmd auth failed! Max tries reached!");
                                        lastStartingAuthCommand = 0;
                                    }
                                    break;
                                case 2:
                                    lastStartingAuthCommand = 0;
                                    break;
                                case 3:
                                    lastStartingAuthCommand = 0;
                                    break;
                                // authentication successful
                                case 4:
                                    // Success runs the caller's callback with null. The line below
                                    // then delays the next command by waitAfterAuthCommand: now
                                    // minus 1500 plus 400 makes the elapsed time pass 1500 ms
                                    // after 400 ms.
                                    Log.info("cmd auth = ok");
                                    ac.onSuccess.call(null);
                                    // set delay for next cmd auth
                                    lastStartingAuthCommand = System.currentTimeMillis() - timeoutAuthCommand + waitAfterAuthCommand;
                                    break;
                            }
                        }
                        return null;
                    }
                }).setOnError(new CallbackOutReport() {
                    @Override
                    public Integer call(final OutReport ret, final InReport report) throws Exception {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                // The error callback expects the failing reply to be an
                                // EventInReport and the request to be a CommandOutReport, as sent
                                // above.
                                final EventInReport eir = (EventInReport) report;
                                final CommandOutReport acmdR = (CommandOutReport) ret;
                                String msg = "Communication Error " + eir.getEventCode() + ":\n";
                                msg += "Failed Auth " + acmdR.getCmd() + "(" + acmdR.getParams()[0] + ", " + acmdR.getParams()[1] + ")\n";
                                Application.getInstance().showPopupMessage(msg);
                            }
                        });
                        // The reset lets the next queued command start at once rather than after
                        // the full timeout.
                        lastStartingAuthCommand = 0;
                        return null;
                    }
                })));
                break;
            default:
                break;
        }
    }

    /**
     * Runs the system-level handshake directly rather than through authCommands, using the
     * application or the bootloader command family depending on the connected firmware. State 1
     * answers with a MAC, built as in _runAuthCommand, and calls this method again with cmdParam
     * 2. States 0 and 4 re-read the status, and 4 also calls onSuccess. Callers start with
     * cmdParam 0 and a two-element array holding the access mode and the packed algorithm and key
     * configuration.
     */
    public void enterSystemLevel(final byte[] key, final short cmdParam, final int systemLevelParams[], final Callback<Object, Object> onSuccess) throws InterruptedException {
        if (connectedAppType == null) {
            return;
        }

        switch (connectedAppType) {
            case APPLICATION:
                addMessage(new Message(Message.MessageType.REPORT, (new CommandOutReport(Command.SYSTEM_LEVEL, cmdParam, systemLevelParams)).setOnSuccess(new CallbackOutReport() {
                    @Override
                    public Integer call(OutReport ret, InReport report) throws Exception {
                        if (report instanceof CommandInReport) {
                            CommandInReport acmdr = (CommandInReport) report;
                            short cmdParam = acmdr.getCmdParam();
                            int[] params = acmdr.getParams();
                            // remember command (pos 0) and system level (pos 1)
                            params[0] = systemLevelParams[0];
                            // The reply array carries the next request, so the access mode and the
                            // non-zero algorithm word are written back into it before any MAC is
                            // added.
                            if (systemLevelParams[1] != 0) {
                                params[1] = systemLevelParams[1];
                            }
                            switch (cmdParam) {
                                // unauthorized
                                case 0:
                                    Log.info("auth = none");
                                    // Without authorisation the status and LED control are read
                                    // again so the UI shows the access level that actually
                                    // applies.
                                    ut.sendOutReport(new GetParamOutReport(GetSetParameter.STATUS, 0));
                                    ut.sendOutReport(new GetParamOutReport(GetSetParameter.LED_CONTROL, 0));
                                    break;
                                // client nonce requested
                                case 1:
                                    ByteBuffer deviceInfo = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
                                    deviceInfo.putInt(ut.getDevice().getVENDOR_ID());
                                    deviceInfo.putInt(ut.getDevice().getPRODUCT_ID());
                                    deviceInfo.putInt(appData.device.serialNumber.get());
                                    deviceInfo.putInt(params[0]);
                                    ByteBuffer challengeResponse = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
                                    challengeResponse.asIntBuffer().put(params, 2, 4);
                                    short nextCmdParam = 2;
                                    byte[] mac = Auth.createMAC(AuthAlgorithm.getEnum(params[1] & 0xFF), new KeyConfiguration(0), key, new int[0], new Crypt.DeviceInfo(), deviceInfo.array(), challengeResponse.array());
                                    if (mac != null) {
                                        // write mac to params
                                        ByteBuffer macBytes = ByteBuffer.wrap(mac).order(ByteOrder.LITTLE_ENDIAN);
                                        for (int i = 0; i < (macBytes.capacity() / 4); i++) {
                                            params[i + 6] = macBytes.getInt();
                                        }
                                        // A 100 ms pause precedes the next round; the recursion
                                        // queues another SYSTEM_LEVEL report through addMessage.
                                        Thread.sleep(100);
                                        enterSystemLevel(key, nextCmdParam, params, onSuccess);
                                    } else {
                                        Log.error("auth failed!");
                                    }
                                    break;
                                // authorized
                                case 4:
                                    Log.info("auth = ok");
                                    // request current status
                                    ut.sendOutReport(new GetParamOutReport(GetSetParameter.STATUS, 0));
                                    ut.sendOutReport(new GetParamOutReport(GetSetParameter.LED_CONTROL, 0));
                                    // onSuccess is called after the status requests have been
                                    // sent, not after their replies have arrived.
                                    onSuccess.call(null);
                                    break;
                            }
                        }
                        return null;
                    }
                })));
                break;
            case BOOTLOADER:
            case UPDATER:
                // The bootloader handshake uses BL reports and bootloaderData's serial number in
                // the device block; apart from that the rounds match the application branch.
                addMessage(new Message(Message.MessageType.REPORT, (new BLCommandOutReport(BLCommand.SYSTEM_LEVEL, cmdParam, systemLevelParams)).setOnSuccess(new CallbackOutReport() {
                    @Override
                    public Integer call(OutReport ret, InReport report) throws Exception {
                        if (report instanceof BLCommandInReport) {
                            BLCommandInReport acmdr = (BLCommandInReport) report;
                            short cmdParam = acmdr.getCmdParam();
                            int[] params = acmdr.getParams();
                            // remember command (pos 0) and system level (pos 1)
                            params[0] = systemLevelParams[0];
                            if (systemLevelParams[1] != 0) {
                                params[1] = systemLevelParams[1];
                            }
                            switch (cmdParam) {
                                // unauthorized
                                case 0:
                                    Log.info("auth = none");
                                    // Bootloader firmware has no LED control parameter, so only
                                    // the status is read again.
                                    ut.sendOutReport(new BLGetParamOutReport(BLGetSetParameter.STATUS, 0));
                                    break;
                                // client nonce requested
                                case 1:
                                    ByteBuffer deviceInfo = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
                                    deviceInfo.putInt(ut.getDevice().getVENDOR_ID());
                                    deviceInfo.putInt(ut.getDevice().getPRODUCT_ID());
                                    deviceInfo.putInt(bootloaderData.device.serialNumber.get());
                                    deviceInfo.putInt(params[0]);
                                    ByteBuffer challengeResponse = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
                                    challengeResponse.asIntBuffer().put(params, 2, 4);
                                    short nextCmdParam = 2;
                                    byte[] mac = Auth.createMAC(AuthAlgorithm.getEnum(params[1] & 0xFF), new KeyConfiguration(0), key, new int[0], new Crypt.DeviceInfo(), deviceInfo.array(), challengeResponse.array());
                                    if (mac != null) {
                                        // write mac to params
                                        ByteBuffer macBytes = ByteBuffer.wrap(mac).order(ByteOrder.LITTLE_ENDIAN);
                                        for (int i = 0; i < (macBytes.capacity() / 4); i++) {
                                            params[i + 6] = macBytes.getInt();
                                        }
                                        Thread.sleep(100);
                                        enterSystemLevel(key, nextCmdParam, params, onSuccess);
                                    } else {
                                        Log.error("auth failed!");
                                    }
                                    break;
                                // authorized
                                case 4:
                                    Log.info("auth = ok");
                                    // request current status
                                    ut.sendOutReport(new BLGetParamOutReport(BLGetSetParameter.STATUS, 0));
                                    onSuccess.call(null);
                                    break;
                            }
                        }
                        return null;
                    }
                })));
                break;
            default:
                break;
        }
    }

    /**
     * Writes one batch of pending firmware images in the current bootloader session. The target
     * type is chosen in priority order: updater, then bootloader, then application. If the running
     * firmware cannot write that type, only a switch command is sent and nothing is written; the
     * next reconnection then calls this path again. Otherwise the meta, optional MAC, IV and key
     * blocks and the data packets are sent, and the device is switched on or told to leave.
     */
    private void installPendingFirmwareUpdates(Popup popup, ProgressBar pbUpdate) {
        // connect to bootloader
        List<Firmware> updPrepFirmwares = new ArrayList<>();
        AppType fwTypeToInstall = AppType.UNKNOWN;

        // find update to install
        for (Firmware firmware : pendingFirmwareUpdates) {
            // Each scan keeps the first match, and the later scans run only while nothing has been
            // chosen. A list holding both application and updater images therefore installs the
            // updater first.
            if (firmware.getType().equals(AppType.UPDATER) && fwTypeToInstall.equals(AppType.UNKNOWN)) {
                fwTypeToInstall = firmware.getType();
            }
        }
        if (fwTypeToInstall.equals(AppType.UNKNOWN)) {
            for (Firmware firmware : pendingFirmwareUpdates) {
                if (firmware.getType().equals(AppType.BOOTLOADER) && fwTypeToInstall.equals(AppType.UNKNOWN)) {
                    fwTypeToInstall = firmware.getType();
                }
            }
        }
        if (fwTypeToInstall.equals(AppType.UNKNOWN)) {
            for (Firmware firmware : pendingFirmwareUpdates) {
                if (firmware.getType().equals(AppType.APPLICATION) && fwTypeToInstall.equals(AppType.UNKNOWN)) {
                    fwTypeToInstall = firmware.getType();
                }
            }
        }
        // start bootloader / updater
        if (fwTypeToInstall.equals(AppType.UPDATER) && !connectedAppType.equals(AppType.BOOTLOADER)) {
            // Updater images are written from bootloader firmware. From the application the device
            // is sent to its bootloader; from the updater, START_SPECIFIC_FIRMWARE is sent with
            // argument 0.
            if (connectedAppType.equals(AppType.APPLICATION)) {
                ut.sendOutReport(new CommandOutReport(Command.START_BOOTLOADER, null));
            } else if (connectedAppType.equals(AppType.UPDATER)) {
                ut.sendOutReport(new BLCommandOutReport(BLCommand.START_SPECIFIC_FIRMWARE, new int[]{0}));
            }
        } else if (fwTypeToInstall.equals(AppType.BOOTLOADER) && !connectedAppType.equals(AppType.UPDATER)) {
            // Bootloader images are written from updater firmware. From bootloader firmware,
            // START_SPECIFIC_FIRMWARE is sent with argument 3.
            if (connectedAppType.equals(AppType.APPLICATION)) {
                ut.sendOutReport(new CommandOutReport(Command.START_BOOTLOADER, null));
            } else if (connectedAppType.equals(AppType.BOOTLOADER)) {
                ut.sendOutReport(new BLCommandOutReport(BLCommand.START_SPECIFIC_FIRMWARE, new int[]{3}));
            }
        } else if (fwTypeToInstall.equals(AppType.APPLICATION) && !connectedAppType.equals(AppType.UPDATER) && !connectedAppType.equals(AppType.BOOTLOADER)) {
            // Application images are written from either bootloader or updater firmware; only a
            // running application has to be restarted into its bootloader first.
            if (connectedAppType.equals(AppType.APPLICATION)) {
                ut.sendOutReport(new CommandOutReport(Command.START_BOOTLOADER, null));
            }
        } else {
            // update
            // install updater, bootloader and application in one step
            for (Firmware firmware : pendingFirmwareUpdates) {
                // An updater target takes only the first updater image. Bootloader and application
                // targets take every bootloader and application image, so both are written in the
                // same session.
                if (fwTypeToInstall.equals(AppType.UPDATER) && firmware.getType().equals(AppType.UPDATER) && updPrepFirmwares.isEmpty()) {
                    updPrepFirmwares.add(firmware);
                }
                if (((fwTypeToInstall.equals(AppType.BOOTLOADER) || fwTypeToInstall.equals(AppType.APPLICATION)) && (firmware.getType().equals(AppType.BOOTLOADER) || firmware.getType().equals(AppType.APPLICATION)))) {
                    updPrepFirmwares.add(firmware);
                }
            }
            // The batch is removed from the pending list before sending, so the remaining size
            // below is what later sessions still have to write.
            for (Firmware firmware : updPrepFirmwares) {
                pendingFirmwareUpdates.remove(firmware);
            }

            int step = 0;
            for (final Firmware firmware : updPrepFirmwares) {
                step++;
                // Step number across all sessions. Example: with 3 steps in total, 1 image left
                // pending and a batch of 2, the images in this batch are steps 3-1-2+1=1 and
                // 3-1-2+2=2.
                final int fullNo = getStepsFirmwareUpdates() - pendingFirmwareUpdates.size() - updPrepFirmwares.size() + step;
                final int lastNo = getStepsFirmwareUpdates();
                Log.debug("Firmware CRC: " + Integer.toHexString(firmware.getCrc()));
                // The meta report goes first; its reply resets the progress bar and, when there is
                // more than one step, sets the step label. If it fails, the whole update is
                // cancelled: the pending list and step count are cleared and the popup is closed.
                ut.sendOutReport((new WriteFirmwareMetaOutReport(firmware.getMeta().slot, firmware.getMeta().type, firmware.getMeta().protocol, firmware.getMeta().version, firmware.getMeta().requiredSoftwareVersion, firmware.getMeta().startAddress, firmware.getMeta().size, firmware.getMeta().crc, firmware.getMeta().format.getByteValue(), (byte) firmware.getMeta().format_conf.getIntValue(), firmware.getMeta().key_length, (byte) firmware.getMeta().mac_type.getNumVal(), (byte) firmware.getMeta().mac_conf.getIntValue(), firmware.getMeta().mac_length, firmware.getMeta().iv_length, firmware.getMeta().name)).setOnSuccess(new CallbackOutReport() {
                    @Override
                    public Integer call(OutReport ret, InReport report) throws Exception {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                // The popup content is assumed to be a VBox whose first child is
                                // the message Label, as built by updateWithPendingFirmwareUpdates.
                                Label pText = ((Label) ((VBox) popup.getContent().get(0)).getChildren().get(0));
                                if (lastNo > 1) {
                                    pText.setText("Firmware update (Step " + fullNo + "/" + lastNo + ") ...");
                                }
                                pbUpdate.setProgress(0.0);
                            }
                        });
                        return null;
                    }
                }).setOnError(new CallbackOutReport() {
                    @Override
                    public Integer call(OutReport ret, InReport report) throws Exception {
                        // Clearing the pending list stops the 2 s recheck in additionalRunActions
                        // from trying again.
                        pendingFirmwareUpdates = null;
                        setStepsFirmwareUpdates(0);
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                popup.hide();
                                Application.getInstance().showPopupMessage("Error in firmware update process!");
                            }
                        });
                        return null;
                    }
                }));

                if (!firmware.getMeta().mac_type.equals(AuthAlgorithm.NONE)) {
                    // The optional blocks use packet types 1 (MAC), 2 (IV) and 3 (key), each at
                    // index 0, and are sent before the type 0 data packets; each is skipped when
                    // its algorithm is NONE or its length is 0.
                    ut.sendOutReport(new WriteFirmwareDataOutReport(firmware.getSlot(), (short) 1, 0, firmware.getMac().array()));
                }
                if (firmware.getMeta().iv_length > 0) {
                    ut.sendOutReport(new WriteFirmwareDataOutReport(firmware.getSlot(), (short) 2, 0, firmware.getIv().array()));
                }
                if (firmware.getMeta().key_length > 0) {
                    ut.sendOutReport(new WriteFirmwareDataOutReport(firmware.getSlot(), (short) 3, 0, firmware.getKey().array()));
                }
                for (int packet = 0; packet < firmware.getNumberOfPackets(); packet++) {
                    CallbackOutReport confirmAction = null;
                    // Only every 100th packet and the last one carry a progress callback. Example:
                    // with 250 packets, packets 0, 100, 200 and 249 update the bar, the last to
                    // 249/250 = 0.996.
                    if ((packet % 100 == 0) || (packet == (firmware.getNumberOfPackets() - 1))) {
                        confirmAction = new CallbackOutReport() {
                            @Override
                            public Integer call(final OutReport ret, final InReport report) throws Exception {
                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Progress is the acknowledged packet index divided by the
                                        // packet count, computed on the JavaFX thread.
                                        double update = (double) (((WriteFirmwareDataOutReport) ret).getPacket()) / (double) firmware.getNumberOfPackets();
                                        pbUpdate.setProgress(update);
                                    }
                                });
                                return null;
                            }
                        };
                    }

                    // Each data packet carries 56 bytes, from packet*56 up to the smaller of
                    // (packet+1)*56 and the firmware size. Example: with size 130, packet 2
                    // carries bytes 112 to 129, which is 18 bytes.
                    ut.sendOutReport((new WriteFirmwareDataOutReport(firmware.getSlot(), (short) 0, packet, Arrays.copyOfRange(firmware.getData().array(), packet * 56, Math.min((packet + 1) * 56, firmware.getSize())))).setOnSuccess(confirmAction));
                }
            }
            // After an updater batch, START_SPECIFIC_FIRMWARE with argument 3 is sent. If images
            // are still pending, argument 0 is sent instead, so the next reconnection can write
            // them. Otherwise the device gets INIT, and its reply closes the progress popup.
            if (fwTypeToInstall.equals(AppType.UPDATER)) {
                if (connectedAppType.equals(AppType.BOOTLOADER) || connectedAppType.equals(AppType.UPDATER)) {
                    ut.sendOutReport(new BLCommandOutReport(BLCommand.START_SPECIFIC_FIRMWARE, new int[]{3}));
                }
            } else if (!pendingFirmwareUpdates.isEmpty()) {
                if (connectedAppType.equals(AppType.BOOTLOADER) || connectedAppType.equals(AppType.UPDATER)) {
                    ut.sendOutReport(new BLCommandOutReport(BLCommand.START_SPECIFIC_FIRMWARE, new int[]{0}));
                }
            } else {
                // exit bootloader
                ut.sendOutReport(new BLCommandOutReport(BLCommand.INIT, null).setOnSuccess(new CallbackOutReport() {
                    // The popup is closed and forgotten only when the INIT reply arrives.
                    @Override
                    public Integer call(final OutReport ret, final InReport report) throws Exception {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                popup.hide();
                                setPopupFirmwareUpdate(null);
                            }
                        });
                        return null;
                    }
                }));
            }
            // An empty list is set back to null and the step count to 0, which ends the update in
            // additionalRunActions and handleMessage.
            if (pendingFirmwareUpdates.isEmpty()) {
                pendingFirmwareUpdates = null;
                setStepsFirmwareUpdates(0);
            }
        }
    }

    /**
     * Prepares the progress popup on the JavaFX thread and installs the next batch when the device
     * runs bootloader or updater firmware; application firmware is only told to start its
     * bootloader. This thread waits on the latch until the UI work is done, and the finally blocks
     * make sure the latch is always released.
     */
    private void updateWithPendingFirmwareUpdates() {
        Log.debug("QuantiFlashThread.updateWithPendingFirmwareUpdates()");
        if (pendingFirmwareUpdates != null) {
            // Moving the timer 10 minutes ahead stops the 2 s bootloader recheck from starting a
            // second install while this one is sending.
            lastUpdateDeviceData = System.currentTimeMillis() + 10 * 60 * 1000;
            // connect to bootloader
            if (connectedAppType.equals(AppType.BOOTLOADER) || connectedAppType.equals(AppType.UPDATER)) {
                // One-element arrays carry the popup and progress bar out of the JavaFX runnable;
                // they are read only after uiReady.await() returns.
                final Popup[] popupRef = new Popup[1];
                final ProgressBar[] pbRef = new ProgressBar[1];
                final CountDownLatch uiReady = new CountDownLatch(1);
                if (getPopupFirmwareUpdate() != null) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Popup popup = getPopupFirmwareUpdate();
                                VBox vbPopup = ((VBox) popup.getContent().get(0));
                                Label pText = ((Label) vbPopup.getChildren().get(0));
                                pText.setText("Firmware update ...");
                                ProgressBar pbUpdate;
                                // An existing update popup gets a progress bar only if it has just
                                // the label, so later steps reuse the bar added in an earlier
                                // session.
                                if (vbPopup.getChildren().size() < 2) {
                                    pbUpdate = new ProgressBar(0.0);
                                    pbUpdate.setPrefWidth(200);
                                    pbUpdate.setLayoutX(20);
                                    pbUpdate.setLayoutY(50);
                                    vbPopup.getChildren().add(pbUpdate);
                                } else {
                                    pbUpdate = (ProgressBar) vbPopup.getChildren().get(1);
                                }
                                popupRef[0] = popup;
                                pbRef[0] = pbUpdate;
                            } finally {
                                uiReady.countDown();
                            }
                        }
                    });
                } else {
                    // The total step count is taken only when this method creates the popup
                    // itself; it is not set on the path that reuses a popup.
                    setStepsFirmwareUpdates(pendingFirmwareUpdates.size());
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                PopupOptions popupFUOpt = new PopupOptions();
                                popupFUOpt.closeOnClick = false;
                                popupFUOpt.autoHide = false;
                                Popup popup = Application.getInstance().showPopupMessage("Firmware update ...", popupFUOpt);
                                setPopupFirmwareUpdate(popup);
                                ProgressBar pbUpdate = new ProgressBar(0.0);
                                pbUpdate.setPrefWidth(200);
                                pbUpdate.setLayoutX(20);
                                pbUpdate.setLayoutY(50);
                                ((VBox) popup.getContent().get(0)).getChildren().add(pbUpdate);
                                popupRef[0] = popup;
                                pbRef[0] = pbUpdate;
                            } finally {
                                uiReady.countDown();
                            }
                        }
                    });

                }
                try {
                    // Blocks this thread until the JavaFX runnable has finished, so the popup and
                    // bar exist before any callback of the install uses them.
                    uiReady.await();
                } catch (InterruptedException ex) {
                    // The interrupt flag is restored and the install skipped; the pending list
                    // stays, so a later reconnection can retry.
                    Thread.currentThread().interrupt();
                    return;
                }
                // update
                if (popupRef[0] != null) {
                    // A null popup means the JavaFX block failed before storing it; the install is
                    // then skipped for this pass.
                    installPendingFirmwareUpdates(popupRef[0], pbRef[0]);
                }
            } else if (connectedAppType.equals(AppType.APPLICATION)) {
                // start bootloader
                ut.sendOutReport(new CommandOutReport(Command.START_BOOTLOADER, null));
            }
        }

    }

    /**
     * Handles the identify reply. It checks that the reply's vendor and product IDs match the USB
     * device and that the protocol is 1 or 2, and it disconnects with a popup on any mismatch. It
     * then registers the report classes of the firmware family, copies the identity into the
     * matching data model, notifies listeners with CONNECT and sends the first requests. For
     * application firmware it also validates the device, starts the connector and, once the
     * hardware version reply arrives, finishes setup.
     */
    protected void initConnection(final IdentifyInReport identifyResponse) {
        final UsbDevice usbdev = ut.getDevice();
        // The type is stored before validation, so the checks below that call do_disconnect also
        // clear it again.
        connectedAppType = identifyResponse.getFirmwareType();
        if (connectedAppType != null) {
            final AppType actualConnectedAppType = connectedAppType;
            switch (connectedAppType) {
                case UNKNOWN:
                    // reset if no valid answer
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            Application.getInstance().showPopupMessage("Error: Can not identify firmware!");
                        }
                    });
                    do_disconnect();
                    break;
                case BOOTLOADER:
                case UPDATER:
                    // Bootloader and updater firmware must report the same vendor and product IDs
                    // as the USB descriptor; otherwise the connection is dropped as wrong
                    // firmware.
                    if ((identifyResponse.getVendorID() == usbdev.getVENDOR_ID()) && (identifyResponse.getProductID() == usbdev.getPRODUCT_ID())) {

                        if (identifyResponse.getFirmwareProtocol() < 1 || identifyResponse.getFirmwareProtocol() > 2) {
                            // reset if unknown protocol version
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    Application.getInstance().showPopupMessage("Unknown protocol version " + identifyResponse.getFirmwareProtocol() + "!\nPlease use updated software.");
                                }
                            });
                            do_disconnect();
                            return;
                        } else {

                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    // The window title follows the product ID when
                                    // Application.Device knows it; otherwise the title stays
                                    // unchanged.
                                    Application.Device dev = Application.Device.getDeviceOfId(usbdev.getPRODUCT_ID());
                                    if (dev != null) {
                                        Application.getInstance().setApplicationTitle(dev.getName());
                                    }
                                }
                            });
                            // set max answer wait list size
                            ut.setAnswerWaitListMaxSize(1);

                            // register bootloader reports
                            if (identifyResponse.getFirmwareProtocol() >= 1 && identifyResponse.getFirmwareProtocol() <= 2) {
                                ut.registerReportClass(new BLGetParamOutReport());
                                ut.registerReportClass(new BLGetParamInReport());
                                ut.registerReportClass(new BLSetParamOutReport());
                                ut.registerReportClass(new BLSetParamInReport());
                                ut.registerReportClass(new BLCommandOutReport());
                                ut.registerReportClass(new BLCommandInReport());
                                ut.registerReportClass(new ReadFirmwareMetaOutReport());
                                ut.registerReportClass(new ReadFirmwareMetaInReport());
                                ut.registerReportClass(new WriteFirmwareMetaOutReport());
                                ut.registerReportClass(new WriteFirmwareMetaInReport());
                                ut.registerReportClass(new WriteFirmwareDataOutReport());
                                ut.registerReportClass(new WriteFirmwareDataInReport());
                                ut.registerReportClass(new ReadDumpOutReport());
                                ut.registerReportClass(new ReadDumpInReport());
                            }

                            bootloaderData.device.vendorId.set(usbdev.getVENDOR_ID());
                            bootloaderData.device.productId.set(usbdev.getPRODUCT_ID());
                            bootloaderData.device.serial.set(usbdev.getSerialNumber());
                            bootloaderData.device.connected.set(true);
                            bootloaderData.device.protocolVersion.set(identifyResponse.getFirmwareProtocol());
                            bootloaderData.device.name.set(identifyResponse.getName());
                            bootloaderData.device.serialNumber.set(identifyResponse.getSerial());
                            bootloaderData.device.hardware.set(identifyResponse.getHardwareVersion());
                            bootloaderData.device.firmware.set(identifyResponse.getFirmwareVersion());

                            // Version checks compare the getInt() values. An outdated bootloader
                            // or updater only triggers a warning, and the connection continues.
                            if (actualConnectedAppType.equals(AppType.BOOTLOADER) && identifyResponse.getFirmwareVersion().getInt() < Application.getInstance().getRequiredBootloaderFirmwareVersion().getInt()) {
                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        Application.getInstance().showPopupMessage("Bootloader version is out of date!\nPlease update the firmware!\nExisting version: " + identifyResponse.getFirmwareVersion() + "\nRequired version: " + Application.getInstance().getRequiredBootloaderFirmwareVersion());
                                    }
                                });
                            }

                            if (actualConnectedAppType.equals(AppType.UPDATER) && identifyResponse.getFirmwareVersion().getInt() < Application.getInstance().getRequiredUpdaterFirmwareVersion().getInt()) {
                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        Application.getInstance().showPopupMessage("Updater version is out of date!\nPlease update the firmware!\nExisting version: " + identifyResponse.getFirmwareVersion() + "\nRequired version: " + Application.getInstance().getRequiredUpdaterFirmwareVersion());
                                    }
                                });
                            }
                            // Listeners get CONNECT before any parameter has been read; the values
                            // arrive later through DATA notices.
                            runChangeListeners(QuantiFlashUpdateType.CONNECT);

                            // request current status
                            ut.sendOutReport(new BLGetParamOutReport(BLGetSetParameter.STATUS, 0));
                            // read important values
                            ut.sendOutReport(new BLGetParamOutReport(BLGetSetParameter.FIRMWARE_VERSION, 0));
                            // Identity and module versions are read again from the device;
                            // handleUpdates later compares them with the update dependencies.
                            ut.sendOutReport(new BLGetParamOutReport(BLGetSetParameter.HARDWARE_VERSION, 0));
                            ut.sendOutReport(new BLGetParamOutReport(BLGetSetParameter.SERIAL, 0));
                            ut.sendOutReport(new BLGetParamOutReport(BLGetSetParameter.MAINBOARD_VERSION, 0));
                            ut.sendOutReport(new BLGetParamOutReport(BLGetSetParameter.LEDCARD_VERSION, 0));
                            ut.sendOutReport(new BLGetParamOutReport(BLGetSetParameter.FRONTPANEL_VERSION, 0));
                            ut.sendOutReport(new BLGetParamOutReport(BLGetSetParameter.HARDWARE_CONFIGURATION, 0));
                            // read firmware info of 4 slots
                            for (byte i = 0; i < 4; i++) {
                                // Firmware meta is read for slots 0 to 3, and handleUpdates later
                                // looks up the active firmware number (1 to 3) among them.
                                ut.sendOutReport(new ReadFirmwareMetaOutReport(i));
                            }
                            ut.sendOutReport(new BLGetParamOutReport(BLGetSetParameter.ACTIVE_FIRMWARE, 0));

                            // A firmware update that was pending before the restart goes on here
                            // straight after identification, without waiting for the 2 s recheck.
                            if (pendingFirmwareUpdates != null) {
                                // run update
                                updateWithPendingFirmwareUpdates();
                            }
                        }
                    } else {
                        // reset if invalid id
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                Application.getInstance().showPopupMessage("Product Bootloader identification invalid!\nConnection not possible. Maybe wrong firmware on device.\nPlease contact the support team.");
                            }
                        });
                        do_disconnect();
                        return;
                    }
                    break;
                case APPLICATION:
                    if ((identifyResponse.getVendorID() == usbdev.getVENDOR_ID()) && (identifyResponse.getProductID() == usbdev.getPRODUCT_ID())) {

                        if (identifyResponse.getFirmwareProtocol() < 1 || identifyResponse.getFirmwareProtocol() > 2) {
                            // reset if unknown protocol version
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    Application.getInstance().showPopupMessage("Unknown protocol version " + identifyResponse.getFirmwareProtocol() + "!\nPlease use updated software.");
                                }
                            });
                            do_disconnect();
                            return;
                        } else {

                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    Application.Device dev = Application.Device.getDeviceOfId(usbdev.getPRODUCT_ID());
                                    if (dev != null) {
                                        Application.getInstance().setApplicationTitle(dev.getName());
                                    }
                                }
                            });
                            // set max answer wait list size
                            ut.setAnswerWaitListMaxSize(0);

                            // The identity is copied into appData before validateDeviceInfo, which
                            // checks the product, hardware, firmware and protocol combination.
                            appData.device.vendorId.set(usbdev.getVENDOR_ID());
                            appData.device.productId.set(usbdev.getPRODUCT_ID());
                            appData.device.serial.set(usbdev.getSerialNumber());
                            appData.device.connected.set(true);
                            appData.device.protocolVersion.set(identifyResponse.getFirmwareProtocol());
                            appData.device.name.set(identifyResponse.getName());
                            appData.device.serialNumber.set(identifyResponse.getSerial());
                            appData.device.hardware.set(identifyResponse.getHardwareVersion());
                            appData.device.firmware.set(identifyResponse.getFirmwareVersion());

                            // validate IDs and SW
                            if (!appData.validateDeviceInfo()) {
                                // An unsupported combination is reported in a popup with the
                                // product ID in upper-case hex, and the connection is dropped
                                // before a connector is created.
                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        Application.getInstance().showPopupMessage("Found unsupported product HW/FW/Prot. mix!\nProduct " + Integer.toHexString(identifyResponse.getProductID()).toUpperCase() + " / HW " + identifyResponse.getHardwareVersion() + " / FW " + identifyResponse.getFirmwareVersion() + " / Prot. " + identifyResponse.getFirmwareProtocol());
                                    }
                                });
                                do_disconnect();
                                return;
                            }

                            // start threads
                            connector = new QFConnector(this);
                            // A new connector is built for each application connection and init is
                            // called on it before start.
                            connector.init();

                            if (identifyResponse.getFirmwareVersion().getInt() < Application.getInstance().getRequiredApplicationFirmwareVersion().getInt()) {
                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        Application.getInstance().showPopupMessage("Firmware version is out of date!\nPlease update the firmware!\nExisting version: " + identifyResponse.getFirmwareVersion() + "\nRequired version: " + Application.getInstance().getRequiredApplicationFirmwareVersion());
                                    }
                                });
                            }
                            // Capabilities are computed once from the identify data so the UI can
                            // switch mode at once, and again after the hardware version reply,
                            // which may change them.
                            final List<Capability> capabilities = appData.checkCapabilities();
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    // change UI
                                    Application.getInstance().changeApplicationMode(capabilities);
                                }
                            });
                            // supply listeners
                            runChangeListeners(QuantiFlashUpdateType.CONNECT);

                            // Started after the CONNECT notice and before the hardware version
                            // request below.
                            connector.start();

                            // trigger first automatic update to read all relevant data
                            lastUpdateDeviceData = 0;
                            // The rest of the setup runs in the hardware version reply callback:
                            // capabilities, channel settings, the update check and automatic
                            // service mode. lastUpdateDeviceData was set to 0 just before, so the
                            // first full poll also happens on the next pass of
                            // additionalRunActions.
                            ut.sendOutReport(new GetParamOutReport(GetSetParameter.HARDWARE_VERSION, 0).setOnSuccess(new CallbackOutReport() {
                                @Override
                                public Integer call(OutReport ret, InReport report) throws Exception {
                                    final List<Capability> capabilities = getAppData().checkCapabilities();
                                    Platform.runLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            // change UI
                                            Application.getInstance().changeApplicationMode(capabilities);
                                        }
                                    });

                                    // read channel settings
                                    if (getAppData().device.hasCapability(Capability.MULTICOLOR)) {
                                        // For each channel of a multicolor device, the ALC factor
                                        // and, when block parameters are supported, the channel
                                        // name are requested. The channels count as loaded only
                                        // after the active-channel reply.
                                        for (final int channelID : getAppData().device.maxAvailableChannels.get()) {
                                            // read ALC
                                            ut.sendOutReport(new GetParamOutReport(GetSetParameter.ALC_FACTOR, channelID));
                                            // read name
                                            if (connector.supportBlockParams()) {
                                                connector.requestChannelBlockParameter(GetSetParameter.CHANNEL_NAME, channelID);
                                            }
                                        }
                                        ut.sendOutReport(new GetParamOutReport(GetSetParameter.ACTIVE_CHANNEL, 0).setOnSuccess(new CallbackOutReport() {
                                            @Override
                                            public Integer call(OutReport ret, InReport report) throws Exception {
                                                // The active-channel request is sent after the
                                                // per-channel reads, and its reply marks the channel
                                                // list as loaded.
                                                getAppData().device.channels.setLoaded();
                                                return null;
                                            }
                                        }));
                                    } else {
                                        getAppData().device.channels.setLoaded();
                                    }

                                    // check updates
                                    handleUpdates(actualConnectedAppType);
                                    // Automatic service mode looks for a license file: first the
                                    // configured path, then licenses/Service.lic under the parent
                                    // of the working directory, then licenses/Service.lic under
                                    // the application data path.
                                    if (isAutoServiceMode()) {
                                        File licFile = null;
                                        if (!serviceLicense.isEmpty()) {
                                            licFile = new File(getServiceLicense());
                                        }
                                        if ((licFile == null) || !licFile.exists()) {
                                            licFile = new File(new File(Application.getInstance().getWorkingDirectory()).getParentFile().getAbsolutePath() + File.separator + "licenses" + File.separator + "Service.lic");
                                        }
                                        if ((licFile == null) || !licFile.exists()) {
                                            licFile = new File(Application.getInstance().getAppDataPath() + File.separator + "licenses" + File.separator + "Service.lic");
                                        }
                                        if ((licFile != null) && licFile.exists()) {
                                            LicenseHandler licenseHandler = new LicenseHandler();
                                            licenseHandler.loadLicenseDataFromFile(licFile);
                                            // The SERVICE option is looked up for the USB serial
                                            // string and used only while isCurrentlyValid returns
                                            // true.
                                            Option licenseOption = licenseHandler.getLicense().findOption(appData.device.serial.get(), "SERVICE");
                                            if ((licenseOption != null) && licenseOption.isCurrentlyValid()) {
                                                Authentication auth = licenseOption.findAuth(AuthCipherKey.class);
                                                if (auth != null) {
                                                    AuthCipherKey authParams = (AuthCipherKey) auth.getInstance();
                                                    // The passphrase is passed only when the key is
                                                    // generated from one; otherwise an empty string is
                                                    // passed.
                                                    String passphrase = authParams.getKeyGen().equals(PBKeyGeneration.NONE) ? "" : getServicePassphrase();
                                                    byte[] key = Auth.getAuthKey(licenseOption, auth, passphrase);
                                                    if (key != null) {
                                                        try {
                                                            // params[0] holds the service access mode. params[1]
                                                            // holds the algorithm in the low byte with the key
                                                            // configuration shifted left by 8; for example,
                                                            // algorithm 2 with configuration 1 gives 2 | 256 =
                                                            // 258.
                                                            enterSystemLevel(key, (short) 0, new int[]{
                                                                AccessMode.SERVICE.getNumVal(), authParams.getAuthAlg().getNumVal() | (authParams.getAuthKeyConf().getIntValue() << 8)
                                                            }, new Callback<Object, Object>() {
                                                                @Override
                                                                public Object call(Object o) {
                                                                    Log.info("Enter Service Mode");
                                                                    // Once service level is granted, FEATURES_AVAILABLE
                                                                    // is requested for each index from 0 to
                                                                    // Feature.MAX_POTS-1.
                                                                    for (int i = 0; i < Feature.MAX_POTS; i++) {
                                                                        getUSBThread().sendOutReport(new GetParamOutReport(GetSetParameter.FEATURES_AVAILABLE, i));
                                                                    }
                                                                    return null;
                                                                }
                                                            });
                                                        } catch (InterruptedException ex) {
                                                            ex.printStackTrace();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    return null;
                                }
                            }));

                        }
                    } else {
                        // reset if invalid id
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                Application.getInstance().showPopupMessage("Product identification invalid!\nConnection not possible. Maybe wrong firmware on device.\nPlease contact the support team.");
                            }
                        });
                        do_disconnect();
                        return;
                    }
                    break;

                default:
                    break;
            }
            // The required software version is checked for every type whose branch did not return
            // early, including UNKNOWN, and an outdated application only gets a warning.
            if (Application.getInstance().getSoftwareVersion().getInt() < identifyResponse.getRequiredSoftwareVersion().getInt()) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        Application.getInstance().showPopupMessage("Software version is out of date!\nPlease update the software!\nExisting version: " + Application.getInstance().getSoftwareVersion() + "\nRequired version: " + identifyResponse.getRequiredSoftwareVersion());
                    }
                });
            }
        }
    }

    /**
     * The ignored versions are stored as int properties, and 0 or a missing key leaves the field
     * null.
     */
    @Override
    public void loadPreferences() {
        super.loadPreferences();
        if (getIntProperty("ignoredSWUpdate", 0) > 0) {
            ignoredUpdateSWVersion = new VersionNumber(getIntProperty("ignoredSWUpdate", 0));
        }
        if (getIntProperty("ignoredFWUpdate", 0) > 0) {
            ignoredUpdateFWVersion = new VersionNumber(getIntProperty("ignoredFWUpdate", 0));
        }
        ignoredAllUpdates = getBooleanProperty(Const.Properties.ignoredUpdates.name(), ignoredAllUpdates);
    }

    /**
     * A null or zero version removes the key, which keeps it consistent with loadPreferences,
     * where a zero means none.
     */
    @Override
    public void savePreferences() {
        if ((ignoredUpdateSWVersion != null) && (ignoredUpdateSWVersion.getInt() > 0)) {
            setIntProperty("ignoredSWUpdate", ignoredUpdateSWVersion.getInt());
        } else {
            removeProperty("ignoredSWUpdate");
        }
        if ((ignoredUpdateFWVersion != null) && (ignoredUpdateFWVersion.getInt() > 0)) {
            setIntProperty("ignoredFWUpdate", ignoredUpdateFWVersion.getInt());
        } else {
            removeProperty("ignoredFWUpdate");
        }

        setBooleanProperty(Const.Properties.ignoredUpdates.name(), ignoredAllUpdates);
        super.savePreferences();
    }

    /**
     * Calibration backup needs firmware 0.11 or newer. On older firmware nothing is written, and a
     * message appears only when the application has service access.
     */
    public synchronized void backupCalibration(File file, Callable<Boolean> onSuccess) {
        if (appData.device.firmware.get().leastwise(Application.FW_V0_11)) {
            CalibrationHandler chandler = new CalibrationHandler(getConnector(), getAppData());
            // A false result from backupToFile is shown as an unsupported file format.
            if (!chandler.backupToFile(file, onSuccess)) {
                Application.getInstance().showPopupMessage("Unsupported file format!");
            }
        } else {
            if (Application.getInstance().appMode.hasAccess(AccessMode.SERVICE)) {
                Application.getInstance().showPopupMessage("This firmware is not longer supported!");
            }
        }
    }

    /**
     * Restore has the same firmware gate as backup. Exceptions from the handler are shown with
     * their class name and message instead of being passed on.
     */
    public synchronized void restoreCalibration(File file, Callable<Boolean> onSuccess) {
        if (appData.device.firmware.get().leastwise(Application.FW_V0_11)) {
            CalibrationHandler chandler = new CalibrationHandler(getConnector(), getAppData());
            try {
                if (!chandler.restoreFromFile(file, onSuccess)) {
                    Application.getInstance().showPopupMessage("Unsupported file format or missing fields!");
                }
            } catch (Exception ex) {
                Application.getInstance().showPopupMessage("Exception on loading calibration file: " + ex.getClass().getName() + "\n" + ex.getMessage());
                ex.printStackTrace();
            }
        } else {
            if (Application.getInstance().appMode.hasAccess(AccessMode.SERVICE)) {
                Application.getInstance().showPopupMessage("This firmware is not longer supported!");
            }
        }
    }

    /**
     * Finds update offers for the connected device and either installs them or asks the user. It
     * gathers the current versions from appData or bootloaderData. It keeps feed entries for the
     * matching device IDs that are newer than the running and ignored versions. Of their update
     * and install packages it keeps those whose required dependencies comply, and per version type
     * it keeps the highest version.
     */
    private void handleUpdates(AppType actualConnectedAppType) {
        if ((updateVersions != null) && !askMeLaterUpdates && !ignoredAllUpdates) {
            // find available updates
            VersionNumber fwVersion = new VersionNumber();
            // These defaults stay in use when the connected type is neither application nor
            // bootloader/updater, or when a value cannot be found.
            VersionNumber hwVersion = new VersionNumber();
            VersionNumber ledVersion = new VersionNumber();
            VersionNumber fpVersion = new VersionNumber();
            VersionNumber blFwVersion = new VersionNumber();
            int hwConfiguration = 0;
            int serial = 0;

            if (actualConnectedAppType.equals(AppType.APPLICATION)) {
                fwVersion = appData.device.firmware.getValue();
                // The bootloader version is used only when bootloaderData has recorded a non-zero
                // serial number. That can come from an earlier bootloader connection in this
                // session, since bootloaderData is never reset.
                if ((bootloaderData != null) && (bootloaderData.device != null) && (bootloaderData.device.serialNumber.get() != 0)) {
                    blFwVersion = bootloaderData.device.firmware.getValue();
                }
                hwVersion = appData.device.hardware.getValue();
                hwConfiguration = appData.device.hardwareConfiguration.get().getValue();
                ledVersion = appData.device.ledcard.getValue();
                fpVersion = appData.device.frontpanel.getValue();
                serial = appData.device.serialNumber.getValue();
            } else if (actualConnectedAppType.equals(AppType.BOOTLOADER) || actualConnectedAppType.equals(AppType.UPDATER)) {
                // The application version comes from slot meta only when the active firmware
                // number is 1, 2 or 3 and that slot's meta has been read.
                int firmwareNo = bootloaderData.device.activeFirmware.get();
                if ((firmwareNo > 0) && (firmwareNo < 4) && bootloaderData.firmwares.containsKey((byte) firmwareNo)) {
                    fwVersion = bootloaderData.firmwares.get((byte) firmwareNo).getVersion();
                }
                blFwVersion = bootloaderData.device.firmware.getValue();
                hwVersion = bootloaderData.device.hardware.getValue();
                hwConfiguration = bootloaderData.device.hardwareConfiguration.get().getValue();
                ledVersion = bootloaderData.device.ledcard.getValue();
                fpVersion = bootloaderData.device.frontpanel.getValue();
                serial = bootloaderData.device.serialNumber.getValue();
            }
            // get current updates (with dependency check)
            Hashtable<Version.VersionType, Version> availableVersions = new Hashtable<>();
            // Arrays.binarySearch gives correct results only if Application.ALT_DEVICE_IDS is
            // sorted in ascending order.
            for (Version version : updateVersions.versions) {
                if ((version.vendorid == 9264) && ((version.productid == 160) || (Arrays.binarySearch(Application.ALT_DEVICE_IDS, version.productid) >= 0))) {
                    // Software must be newer than the running software and than the ignored
                    // software version. Firmware must be newer than fwVersion and than the ignored
                    // firmware version; a null ignored version only requires the first condition.
                    if ((version.type.equals(Version.VersionType.software) && (version.version.compareTo(Application.getInstance().getSoftwareVersion()) > 0) && ((ignoredUpdateSWVersion == null) || (version.version.compareTo(ignoredUpdateSWVersion) > 0)))
                            || (version.type.equals(Version.VersionType.firmware) && version.version.compareTo(fwVersion) > 0) && ((ignoredUpdateFWVersion == null) || (version.version.compareTo(ignoredUpdateFWVersion) > 0))) {
                        // version is newer than actual -> check dependencies
                        Version updVersion = new Version();
                        // A copy without packages is built, so only packages that pass the
                        // dependency check are offered.
                        updVersion.vendorid = version.vendorid;
                        updVersion.productid = version.productid;
                        updVersion.type = version.type;
                        updVersion.version = version.version;
                        // find packages with dependency check
                        for (de.talvatia.model.update.Package p : version.packages) {
                            // Only update and install packages are considered; a package with no
                            // dependencies is always included.
                            if (p.type.equals(de.talvatia.model.update.Package.PackageType.update) || p.type.equals(de.talvatia.model.update.Package.PackageType.install)) {
                                boolean packageIncluded = true;
                                for (Dependency dep : p.dependencies) {
                                    DependencyCheck depCheck = new DependencyCheck(dep);
                                    // Each dependency gets the local value it is compared with and
                                    // the requested value parsed from the feed. Types with no
                                    // local counterpart, such as platform checks, set only the
                                    // requested value, and compliance is then left to
                                    // DependencyCheck.
                                    switch (dep.depClass) {
                                        case device:
                                            switch (dep.type) {
                                                case software:
                                                    depCheck.setExistValue(Application.getInstance().getSoftwareVersion());
                                                    depCheck.setRequestedValue(Format.parseVersion(dep.value));
                                                    break;
                                                case firmware:
                                                    depCheck.setExistValue(fwVersion);
                                                    depCheck.setRequestedValue(Format.parseVersion(dep.value));
                                                    break;
                                                case bootloader:
                                                    if ((bootloaderData != null) && (bootloaderData.device != null) && (bootloaderData.device.serialNumber.get() != 0)) {
                                                        depCheck.setExistValue(blFwVersion);
                                                        depCheck.setRequestedValue(Format.parseVersion(dep.value));
                                                    } else {
                                                        // Without bootloader information both sides are 0,
                                                        // so the check compares 0 with 0.
                                                        depCheck.setExistValue(new Integer(0));
                                                        depCheck.setRequestedValue(new Integer(0));
                                                    }
                                                    break;
                                                case hardware:
                                                    depCheck.setExistValue(hwVersion);
                                                    depCheck.setRequestedValue(Format.parseVersion(dep.value));
                                                    break;
                                                case hwconfiguration:
                                                    depCheck.setExistValue(hwConfiguration);
                                                    depCheck.setRequestedValue(Format.parseInt(dep.value));
                                                    break;
                                                case ledcard:
                                                    depCheck.setExistValue(ledVersion);
                                                    depCheck.setRequestedValue(Format.parseVersion(dep.value));
                                                    break;
                                                case frontpanel:
                                                    depCheck.setExistValue(fpVersion);
                                                    depCheck.setRequestedValue(Format.parseVersion(dep.value));
                                                    break;
                                                case serial:
                                                    depCheck.setExistValue(serial);
                                                    depCheck.setRequestedValue(Format.parseSerial(dep.value));
                                                    break;
                                                default:
                                                    depCheck.setRequestedValue(dep.value);
                                            }
                                            break;
                                        case module:
                                            switch (dep.name) {
                                                case "ledcard":
                                                    switch (dep.type) {
                                                        case hardware:
                                                            depCheck.setExistValue(ledVersion);
                                                            depCheck.setRequestedValue(Format.parseVersion(dep.value));
                                                            break;
                                                        default:
                                                            depCheck.setRequestedValue(dep.value);
                                                    }
                                                    break;
                                                case "frontpanel":
                                                    switch (dep.type) {
                                                        case hardware:
                                                            depCheck.setExistValue(fpVersion);
                                                            depCheck.setRequestedValue(Format.parseVersion(dep.value));
                                                            break;
                                                        default:
                                                            depCheck.setRequestedValue(dep.value);
                                                    }
                                                    break;
                                                default:
                                                    depCheck.setRequestedValue(dep.value);
                                            }
                                            break;
                                        case platform:
                                            switch (dep.type) {
                                                case os:
                                                    depCheck.setRequestedValue(dep.value);
                                                    break;
                                                case kernel:
                                                    depCheck.setRequestedValue(dep.value);
                                                    break;
                                                case runtime:
                                                    depCheck.setRequestedValue(dep.value);
                                                    break;
                                                default:
                                                    depCheck.setRequestedValue(dep.value);
                                                    break;
                                            }
                                            break;
                                    }
                                    // Only required dependencies can exclude a package; the checks
                                    // for other modes are built but not used.
                                    if (dep.mode.equals(Dependency.DependencyMode.required)) {
                                        packageIncluded &= depCheck.isComplied();
                                    }
                                }
                                if (packageIncluded) {
                                    updVersion.packages.add(p);
                                }
                            }
                        }
                        // A version left with no package is dropped. When several qualify for one
                        // type, the highest wins; for example, firmware 2.4 and 2.5 from two feeds
                        // leave 2.5.
                        if (updVersion.packages.size() > 0) {
                            if (!availableVersions.containsKey(updVersion.type)) {
                                availableVersions.put(updVersion.type, updVersion);
                            } else {
                                Version available = availableVersions.get(updVersion.type);
                                if (updVersion.version.compareTo(available.version) > 0) {
                                    availableVersions.put(updVersion.type, updVersion);
                                }

                            }
                        }
                    }
                }
            }

            if (!availableVersions.isEmpty()) {
                // The tmpRestartUpdate flag, set by installUpdates before a restart for software,
                // makes the remaining updates install without asking.
                if (getBooleanProperty(Const.Properties.tmpRestartUpdate.name(), false)) {
                    installUpdates(availableVersions.values());
                } else {
                    // The popup lists each offered type with its first letter capitalised by
                    // Format.ucwords, followed by its version.
                    String msg = "New Update(s) available:\n\n";
                    for (Version v : availableVersions.values()) {
                        msg += Format.ucwords(v.type.name().toLowerCase()) + " " + v.version.toString() + "\n";
                    }
                    final String popupmsg = msg;
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            PopupOptions options = new PopupOptions();
                            options.autoHide = false;
                            options.closeOnClick = false;
                            Button ignoreAllButton = new Button("Ignore all");
                            options.buttons.add(ignoreAllButton);
                            Button ignoreButton = new Button("Ignore version");
                            options.buttons.add(ignoreButton);
                            Button laterButton = new Button("Ask me later");
                            options.buttons.add(laterButton);
                            Button okButton = new Button("Update");
                            options.buttons.add(okButton);
                            final Popup popup = Application.getInstance().showPopupMessage(popupmsg, options);

                            ignoreAllButton.setOnAction(new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(ActionEvent event) {
                                    // Ignore all is persisted at once; later connections then skip
                                    // the whole check.
                                    ignoredAllUpdates = true;
                                    savePreferences();
                                    popup.hide();
                                }
                            });
                            ignoreButton.setOnAction(new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(ActionEvent event) {
                                    // save ignored versions
                                    for (Version version : availableVersions.values()) {
                                        // Ignore version stores the offered firmware and software
                                        // versions; only newer ones are offered later.
                                        switch (version.type) {
                                            case firmware:
                                                ignoredUpdateFWVersion = version.version;
                                                break;
                                            case software:
                                                ignoredUpdateSWVersion = version.version;
                                                break;
                                        }
                                    }
                                    savePreferences();
                                    popup.hide();
                                }
                            });
                            laterButton.setOnAction(new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(ActionEvent event) {
                                    // Ask me later silences offers only until the application
                                    // restarts.
                                    setAskMeLaterUpdates(true);
                                    popup.hide();
                                }
                            });
                            okButton.setOnAction(new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(ActionEvent event) {
                                    // The popup closes first, then installUpdates runs inside this
                                    // JavaFX button handler, downloads included.
                                    popup.hide();
                                    // install update code
                                    installUpdates(availableVersions.values());
                                }
                            });

                        }
                    });

                }
            }
        }
    }

    /**
     * Downloads every package, installs software zips and restarts, and otherwise turns the first
     * loadable firmware file into a FIRMWARE_UPDATE message. The restart flag is cleared first, so
     * after the next start the remaining updates are offered again instead of being installed
     * unasked.
     */
    private void installUpdates(Collection<Version> versions) {
        if (getBooleanProperty(Const.Properties.tmpRestartUpdate.name(), false)) {
            setBooleanProperty(Const.Properties.tmpRestartUpdate.name(), false);
            savePreferences();
        }
        // download
        for (Version v : versions) {
            for (de.talvatia.model.update.Package p : v.packages) {
                try {
                    // Remote packages are downloaded into the temp directory under their original
                    // file name, and the url is replaced with the local path. A failed download
                    // leaves the remote url, and the install loops below skip it.
                    if (p.url.startsWith("http://") || p.url.startsWith("https://")) {
                        URL url = new URL(p.url);
                        String tmpDest = Application.getInstance().getTempPath() + File.separator + Paths.get(url.getPath()).getFileName().toString();
                        (new Http(Application.getInstance().getApplicationTitle(), Application.getInstance().getSoftwareVersion())).download(p.url, tmpDest);
                        Log.debug("Downloaded " + p.url + " to " + tmpDest);
                        p.url = tmpDest;
                    }
                } catch (MalformedURLException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // install software, no file change on the fly
        boolean swUpdate = false;
        boolean otherUpdate = false;
        String prog = null;
        for (final Version v : versions) {
            for (final de.talvatia.model.update.Package p : v.packages) {
                if (v.type.equals(Version.VersionType.software)) {
                    if (!p.url.startsWith("http://") && !p.url.startsWith("https://")) {
                        // A software package must be a .zip; it is unpacked into the current
                        // working directory.
                        if (Paths.get(p.url).getFileName().toString().endsWith(".zip")) {
                            final String installDir = new File("").getAbsolutePath();
                            try {
                                // extract zip
                                FileUtil.unzip(p.url, installDir);
                                swUpdate = true;
                                // When the restart command already names the application class,
                                // the restart program is the argument --restart-as with the new
                                // version. Otherwise it is the path of the first .jar inside the
                                // zip, under the working directory.
                                if (Application.createRestartApplicationCommand(null).contains(Application.getInstance().getClass().getName())) {
                                    prog = "--restart-as=" + v.version.toString();
                                } else {
                                    prog = new File("").getAbsolutePath() + File.separator + FileUtil.zipSearch(p.url, ".jar");
                                }
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        Application.getInstance().showPopupMessage("Error on installing software update!\n" + ex.getMessage());
                                    }
                                });
                            }
                        }
                    }
                } else {
                    otherUpdate = true;
                }
            }

        }
        if (swUpdate) {
            // just restart if no other updates needed
            if (otherUpdate) {
                // Firmware or other updates still to do are marked with tmpRestartUpdate, so
                // handleUpdates installs them after the restart without asking.
                setBooleanProperty(Const.Properties.tmpRestartUpdate.name(), true);
                savePreferences();
            }
            try {
                // A working directory ending in app is checked for an executable in its parent
                // directory. When that executable exists, it becomes the restart program.
                if (new File("").getAbsolutePath().endsWith("app")) {
                    Application.getInstance().log("app check");
                    String exeFile = (new File("").getAbsoluteFile().getParentFile().getAbsolutePath()) + File.separator + "quantiFlash.exe";
                    Application.getInstance().log("check exe " + exeFile);
                    if (new File(exeFile).exists()) {
                        Application.getInstance().log("exe found");
                        prog = exeFile;
                    }
                }
                Application.getInstance().log("Package: " + prog);
                // Any exception from the restart is logged with class, method and line for each
                // stack frame, and the method then goes on to the firmware packages.
                Application.restartApplication(prog, null);
            } catch (Exception ex) {
                ex.printStackTrace();
                String msg = ex.getMessage() + "\n";
                for (StackTraceElement elem : ex.getStackTrace()) {
                    msg += "   " + elem.getClassName() + " " + elem.getMethodName() + " " + elem.getLineNumber() + "\n";
                }
                Application.getInstance().log(msg);
            }
        }

        boolean fwUpdate = false;
        boolean otherDeviceUpdate = false;
        for (final Version v : versions) {
            for (final de.talvatia.model.update.Package p : v.packages) {
                if (v.type.equals(Version.VersionType.firmware)) {
                    if (!p.url.startsWith("http://") && !p.url.startsWith("https://")) {
                        // Only .dfuae files are used. The file is read for the serial number of
                        // the connected firmware; any other connection state ends the package loop
                        // of this version without installing.
                        if (Paths.get(p.url).getFileName().toString().endsWith(".dfuae")) {
                            File dfuFile = Paths.get(p.url).toFile();
                            FileHandler fhandler = new FileHandler();
                            int sn = 0;
                            if (connectedAppType.equals(AppType.APPLICATION)) {
                                sn = appData.device.serialNumber.getValue();
                            } else if (connectedAppType.equals(AppType.BOOTLOADER) || connectedAppType.equals(AppType.UPDATER)) {
                                sn = bootloaderData.device.serialNumber.getValue();
                            } else {
                                // no install
                                break;
                            }
                            // The first file that loads with at least one firmware image is queued
                            // as FIRMWARE_UPDATE, and the method returns, so later firmware
                            // packages in the list are not handled.
                            boolean loaded = fhandler.readFile(dfuFile.getAbsolutePath(), sn);

                            List<Firmware> firmwares = fhandler.getFirmwares();
                            // try to install
                            if (loaded && !firmwares.isEmpty()) {
                                try {
                                    Log.info("install " + p.url);
                                    addMessage(new Message(Message.MessageType.FIRMWARE_UPDATE, firmwares));
                                    return;
                                } catch (InterruptedException ex) {
                                    System.err.println("QFT InstallUpdate Interrupted Exception");
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                } else {
                    otherDeviceUpdate = true;
                }
            }
        }
    }

    /**
     * Creates the queue for a type on first use, then appends the action. addAction waits up to
     * one second for space, and an action that still does not fit is dropped.
     */
    public void addPendingAppTypeAction(AppType appType, Action appTypeAction) {
        if (!pendingAppTypeActions.containsKey(appType)) {
            pendingAppTypeActions.put(appType, new AppTypeActions());
        }
        if (pendingAppTypeActions.containsKey(appType)) {
            AppTypeActions appTypeActions = pendingAppTypeActions.get(appType);
            if (appTypeActions == null) {
                appTypeActions = new AppTypeActions();
                pendingAppTypeActions.put(appType, appTypeActions);
            }
            appTypeActions.addAction(appTypeAction);
        }
    }

    /**
     * Convenience form for commands that take no parameter values.
     */
    public void addBusyCommand(AppType appType, ICommand cmd, String busyMessage, boolean useProgress, long timeoutMS, Callback<Action, Boolean> onSuccess, Callback<Action, Boolean> onError) {
        addBusyCommand(appType, cmd, null, busyMessage, useProgress, timeoutMS, onSuccess, onError);
    }

    /**
     * Wraps a device command in a busy action with a non-closable popup and queues it for the
     * given firmware type. A null onError is replaced by a popup showing the error code in hex,
     * for example 0x1f, and the command.
     */
    public void addBusyCommand(AppType appType, ICommand cmd, int cmdValues[], String busyMessage, boolean useProgress, long timeoutMS, Callback<Action, Boolean> onSuccess, Callback<Action, Boolean> onError) {
        PopupOptions busyPopupOptions = new PopupOptions();
        busyPopupOptions.autoHide = false;
        busyPopupOptions.closeOnClick = false;
        Action action = createBusyCommandAction(appType, cmd, cmdValues, Application.createPopup(busyMessage, busyPopupOptions), useProgress, 1.0f, 0);

        if (onSuccess != null) {
            action.setOnSuccess(onSuccess);
        }
        if (onError != null) {
            action.setOnError(onError);
        } else {
            action.setOnError(new Callback<Action, Boolean>() {
                @Override
                public Boolean call(final Action _action) {

                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            Application.getInstance().showPopupMessage("Command Error 0x" + Integer.toHexString(_action.getErrorCode()) + " (Command " + cmd + ")");
                        }
                    });
                    return null;
                }
            });
        }
        // The timeout is handed to the action; how it is enforced is up to the Action class.
        action.setTimeout(timeoutMS);
        addPendingAppTypeAction(appType, action);
    }

    /**
     * Queues one action per row of cmdValues, all sharing one popup, with each action covering its
     * own slice of the progress bar. onSuccess runs after every row. onAllSuccess is attached only
     * to the last action and runs after onSuccess there; being queued in order, that action runs
     * after the others.
     */
    public void addMultiBusyCommand(AppType appType, ICommand cmd, int cmdValues[][], String busyMessage, boolean useProgress, long timeoutMS, Callback<Action, Boolean> onSuccess, Callback<Action, Boolean> onError, Callback<Action, Boolean> onAllSuccess) {
        PopupOptions busyPopupOptions = new PopupOptions();
        busyPopupOptions.autoHide = false;
        busyPopupOptions.closeOnClick = false;
        Popup busyPopup = Application.createPopup(busyMessage, busyPopupOptions);

        // Each row gets 1/n of the progress bar. For example, with 4 rows the row with index 2
        // maps its 0-100 % onto 0.5-0.75.
        final float acValuesProgressScale = 1.0f / (float) cmdValues.length;
        for (int aci = 0; aci < cmdValues.length; aci++) {
            Action action = createBusyCommandAction(appType, cmd, cmdValues[aci], busyPopup, useProgress, acValuesProgressScale, aci * acValuesProgressScale);
            if ((onAllSuccess != null) && (aci == (cmdValues.length - 1))) {
                action.setOnSuccess(new Callback<Action, Boolean>() {
                    @Override
                    public Boolean call(Action _action) {
                        if (onSuccess != null) {
                            onSuccess.call(_action);
                        }
                        onAllSuccess.call(_action);
                        return null;
                    }
                });
            } else if (onSuccess != null) {
                action.setOnSuccess(onSuccess);
            }
            if (onError != null) {
                action.setOnError(onError);
            } else {
                action.setOnError(new Callback<Action, Boolean>() {
                    @Override
                    public Boolean call(final Action _action) {

                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                Application.getInstance().showPopupMessage("Command Error 0x" + Integer.toHexString(_action.getErrorCode()) + " (Command " + cmd + ")");
                            }
                        });
                        return null;
                    }
                });
            }
            action.setTimeout(timeoutMS);
            addPendingAppTypeAction(appType, action);
        }
    }

    /**
     * Builds the busy action from three callbacks. The first shows the popup, sends the command
     * with parameter 1, marks the device busy and requests status and progress. The second
     * refreshes the progress and returns true once the status reply shows the device idle. The
     * third closes the popup and, if the device is still busy, sends the command with parameter 0
     * to stop it.
     */
    private Action createBusyCommandAction(final AppType appType, final ICommand cmd, final int cmdValues[], final Popup busyPopup, final boolean useProgress, final float progressScale, final float progressOffset) {
        return new BusyCommandAction(cmd, cmdValues, busyPopup, new Callback<Action, Boolean>() {
            @Override
            public Boolean call(Action action) {
                if (action.getUserObject() instanceof Popup) {
                    final Popup _busyPopup = (Popup) action.getUserObject();
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            if (useProgress) {
                                Application.getInstance().showPopupProgress(_busyPopup, null);
                            } else {
                                Application.getInstance().showPopupMessage(_busyPopup, null);
                            }
                        }
                    });
                }
                if (appType.equals(AppType.APPLICATION)) {
                    getUSBThread().sendOutReport(new CommandOutReport((Command) cmd, (short) 1, cmdValues));
                    // Busy is set locally before the status reply, so the second callback does not
                    // see a stale idle state and finish at once.
                    getAppData().device.statusFields.get().busy = true;
                    getAppData().device.progressValue.set(0);
                    getUSBThread().sendOutReport(new GetParamOutReport(GetSetParameter.STATUS, 0));
                    // Progress values are requested only from firmware 1.5 onward, here and in the
                    // other two callbacks.
                    if (getAppData().device.firmware.get().leastwise(Application.FW_V1_5)) {
                        getUSBThread().sendOutReport(new GetParamOutReport(GetSetParameter.PROGRESS_VALUE, 0));
                    }
                } else if (appType.equals(AppType.BOOTLOADER) || appType.equals(AppType.UPDATER)) {
                    getUSBThread().sendOutReport(new BLCommandOutReport((BLCommand) cmd, (short) 1, cmdValues));
                    getBootloaderData().device.statusFields.get().busy = true;
                    getUSBThread().sendOutReport(new BLGetParamOutReport(BLGetSetParameter.STATUS, 0));
                }
                // Returning false keeps the action current, so AppTypeActions goes on calling its
                // update step.
                return false;
            }
        }, new Callback<Action, Boolean>() {
            @Override
            public Boolean call(Action action) {
                if (action.getUserObject() instanceof Popup) {
                    if (useProgress && appType.equals(AppType.APPLICATION)) {
                        final Popup _busyPopup = (Popup) action.getUserObject();
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                // Device progress is a percentage scaled into this action's slice;
                                // for example, 40 with scale 0.25 and offset 0.5 gives 0.6.
                                Application.getInstance().updatePopupProgress(_busyPopup, (double) getAppData().device.progressValue.get() / 100.0 * progressScale + progressOffset);
                            }
                        });
                    }
                }
                if (appType.equals(AppType.APPLICATION)) {
                    // The action ends only when the latest status reply has cleared the busy flag;
                    // until then each step requests status again.
                    if (!getAppData().device.statusFields.get().busy) {
                        return true;
                    }

                    getUSBThread().sendOutReport(new GetParamOutReport(GetSetParameter.STATUS, 0));
                    if (getAppData().device.firmware.get().leastwise(Application.FW_V1_5)) {
                        getUSBThread().sendOutReport(new GetParamOutReport(GetSetParameter.PROGRESS_VALUE, 0));
                    }
                } else if (appType.equals(AppType.BOOTLOADER) || appType.equals(AppType.UPDATER)) {
                    if (!getBootloaderData().device.statusFields.get().busy) {
                        return true;
                    }

                    getUSBThread().sendOutReport(new BLGetParamOutReport(BLGetSetParameter.STATUS, 0));
                }
                return false;
            }
        }, new Callback<Action, Boolean>() {
            @Override
            public Boolean call(Action action) {
                if (action.getUserObject() instanceof Popup) {
                    final Popup _busyPopup = (Popup) action.getUserObject();
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            _busyPopup.hide();
                        }
                    });
                }

                if (appType.equals(AppType.APPLICATION)) {
                    // When the device is still busy at the end, the command is sent again with
                    // parameter 0 and the callback returns null; otherwise it returns true.
                    if (getAppData().device.statusFields.get().busy) {
                        // stop the running command
                        getUSBThread().sendOutReport(new CommandOutReport((Command) cmd, (short) 0, cmdValues));
                        getUSBThread().sendOutReport(new GetParamOutReport(GetSetParameter.STATUS, 0));
                        if (getAppData().device.firmware.get().leastwise(Application.FW_V1_5)) {
                            getUSBThread().sendOutReport(new GetParamOutReport(GetSetParameter.PROGRESS_VALUE, 0));
                        }
                        return null;
                    }
                } else if (appType.equals(AppType.BOOTLOADER) || appType.equals(AppType.UPDATER)) {
                    if (getBootloaderData().device.statusFields.get().busy) {
                        // stop the running command
                        getUSBThread().sendOutReport(new BLCommandOutReport((BLCommand) cmd, (short) 0, cmdValues));
                        getUSBThread().sendOutReport(new BLGetParamOutReport(BLGetSetParameter.STATUS, 0));
                        return null;
                    }
                }
                return true;
            }
        });
    }

    protected void adjustPulseOffset() {
        // The default offset adjustment waits up to 5000 ms.
        adjustPulseOffset(5000);
    }

    protected void adjustPulseOffset(long timeout) {
        // adjust offset
        if (getAppData().device.firmware.get().leastwise(Application.FW_V1_5)) {
            // Adjusts the offset of the active channel on firmware 1.5 or newer. On success the
            // currents, the feedback and the channel's pulse offset are read again.
            addBusyCommand(AppType.APPLICATION, Command.ADJUST_PULSE_OFFSET_CURRENT_INTENSITY, new int[]{appData.device.activeChannel.get()}, "Adjust current pulse offset\n" + "Please wait...", false, timeout, new Callback<Action, Boolean>() {
                @Override
                public Boolean call(Action action) {
                    Connector c = getConnector();
                    c.requestParameter(GetSetParameter.CURRENT_FL);
                    c.requestParameter(GetSetParameter.CURRENT_TR);
                    c.requestParameter(GetSetParameter.FEEDBACK_FL);
                    c.requestChannelParameter(GetSetParameter.PULSE_OFFSET, appData.device.activeChannel.get());
                    return true;
                }
            }, null);
        }
    }

    protected void adjustAllPulseOffsets() {
        // adjust all offsets
        if (getAppData().device.firmware.get().leastwise(Application.FW_V1_5)) {
            // Adjusting every intensity shows progress and allows up to 500 000 ms.
            addBusyCommand(AppType.APPLICATION, Command.ADJUST_PULSE_OFFSET_ALL_INTENSITIES, new int[]{appData.device.activeChannel.get()}, "Adjust all offsets...", true, 500000, null, null);
        }
    }

    protected void validateAllPulseOffsets(final Callback<Integer, Boolean> onSuccess) {
        if (getAppData().device.firmware.get().leastwise(Application.FW_V1_5)) {
            // Runs the offset validation scan. On success it reads SCAN_RESULT and passes the
            // integer result to the caller.
            addBusyCommand(AppType.APPLICATION, Command.SCAN_PULSE_OFFSET_VALIDATION, new int[]{appData.device.activeChannel.get()}, "Running offset analysis", true, (long) 20000, new Callback<Action, Boolean>() {
                @Override
                public Boolean call(Action action) {
                    getUSBThread().sendOutReport(new GetParamOutReport(GetSetParameter.SCAN_RESULT, 0).setOnSuccess(new CallbackOutReport() {
                        @Override
                        public Integer call(OutReport ret, InReport report) throws Exception {
                            if (report instanceof GetParamInReport) {
                                GetParamInReport gpinrep = (GetParamInReport) report;
                                if (onSuccess != null) {
                                    onSuccess.call(gpinrep.getValueInt());
                                }
                            }
                            return 0;
                        }
                    }));
                    return true;
                }
            }, null);
        }
    }

    /**
     * Self-tests need firmware 2.5 or newer and do nothing on older firmware. A single-channel
     * device tests its active channel. A multi-channel device runs one TEST_CHANNEL action per
     * available channel and records in a map whether each SCAN_RESULT equals 0. After the last
     * channel it applies or reads reference values if asked, and then hands the map over from the
     * reply to a status request.
     */
    public void runSelfTests(boolean applyAsReferenceValues, boolean readReferenceValues, final Callback<Map<Integer, Boolean>, Boolean> onSuccess) {
        if (getAppData().device.firmware.get().leastwise(Application.FW_V2_5)) {
            if (!appData.device.isMultiChannelDevice()) {
                final int selectedChannel = appData.device.activeChannel.get();
                this.runChannelSelfTests(selectedChannel, applyAsReferenceValues, readReferenceValues, new Callback<Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean channelSuccess) {
                        if (onSuccess != null) {
                            Map<Integer, Boolean> results = new HashMap<>();
                            results.put(selectedChannel, channelSuccess);
                            onSuccess.call(results);
                        }
                        return true;
                    }
                });
            } else {
                List<Integer> availChans = appData.device.availableChannels.get();
                // Each row holds one channel ID, as addMultiBusyCommand expects one cmdValues
                // array per action.
                int[][] acaStart = new int[availChans.size()][1];
                for (int aci = 0; aci < acaStart.length; aci++) {
                    acaStart[aci] = new int[]{availChans.get(aci).intValue()};
                }

                // The map is concurrent because the SCAN_RESULT reply callbacks fill it, while the
                // final status reply callback reads it.
                final ConcurrentHashMap<Integer, Boolean> results = new ConcurrentHashMap<>();
                addMultiBusyCommand(AppType.APPLICATION, Command.TEST_CHANNEL, acaStart, "Running Self-Test", true, 10000, new Callback<Action, Boolean>() {
                    @Override
                    public Boolean call(Action action) {
                        final BusyCommandAction currentAction = (action instanceof BusyCommandAction) ? (BusyCommandAction) action : null;
                        // get self test status
                        getUSBThread().sendOutReport(new GetParamOutReport(GetSetParameter.SCAN_RESULT, 0).setOnSuccess(new CallbackOutReport() {
                            @Override
                            public Integer call(OutReport ret, InReport report) throws Exception {
                                if (report instanceof GetParamInReport) {
                                    GetParamInReport gpinrep = (GetParamInReport) report;
                                    if (currentAction != null) {
                                        int channelID = currentAction.cmdValues[0];
                                        // A SCAN_RESULT of 0 counts as a pass for the channel of
                                        // the action that requested it.
                                        results.put(channelID, (gpinrep.getValueInt() == 0));
                                    }
                                }
                                return 0;
                            }
                        }));
                        return true;
                    }
                }, null, new Callback<Action, Boolean>() {
                    @Override
                    public Boolean call(Action action) {
                        Connector c = getConnector();
                        for (final int channelID : getAppData().device.availableChannels.get()) {
                            // Reference handling covers all available channels at once, after the
                            // last channel's test has finished.
                            if (applyAsReferenceValues) {
                                // apply test values as reference
                                getUSBThread().sendOutReport(new CommandOutReport(Command.APPLY_TEST_CHANNEL_VALUES_AS_REF, new int[]{channelID}));
                            }
                            if (readReferenceValues) {
                                c.requestTestValues(channelID);
                            }
                        }
                        // request device status, then report the results
                        getUSBThread().sendOutReport(new GetParamOutReport(GetSetParameter.STATUS, 0).setOnSuccess(new CallbackOutReport() {
                            @Override
                            public Integer call(OutReport ret, InReport report) throws Exception {
                                // The status request is sent after the last SCAN_RESULT request,
                                // and its reply callback gives the collected map to onSuccess.
                                if (onSuccess != null) {
                                    onSuccess.call(results);
                                }
                                return 0;
                            }
                        }));
                        return true;
                    }
                });
            }
        }
    }

    public void runChannelSelfTests(int channelID, boolean applyAsReferenceValues, boolean readReferenceValues, final Callback<Boolean, Boolean> onSuccess) {
        if (getAppData().device.firmware.get().leastwise(Application.FW_V2_5)) {
            // Tests one channel with a 10 000 ms timeout. On success it applies or reads reference
            // values if asked, then reads SCAN_RESULT and passes true to onSuccess when the result
            // is 0.
            addBusyCommand(AppType.APPLICATION, Command.TEST_CHANNEL, new int[]{channelID}, "Running Channel Self-Test", true, 10000, new Callback<Action, Boolean>() {
                @Override
                public Boolean call(Action action) {
                    Connector c = getConnector();
                    if (applyAsReferenceValues) {
                        // apply test values as reference
                        getUSBThread().sendOutReport(new CommandOutReport(Command.APPLY_TEST_CHANNEL_VALUES_AS_REF, new int[]{channelID}));
                    }
                    if (readReferenceValues) {
                        c.requestTestValues(channelID);
                    }
                    // get self test status
                    c.requestParameter(GetSetParameter.SCAN_RESULT, new CallbackOutReport() {
                        @Override
                        public Integer call(OutReport ret, InReport report) throws Exception {
                            if (report instanceof GetParamInReport) {
                                GetParamInReport gpinrep = (GetParamInReport) report;
                                if (onSuccess != null) {
                                    onSuccess.call((gpinrep.getValueInt() == 0));
                                }
                            }
                            return 0;
                        }
                    });
                    return true;
                }
            }, null);
        }
    }

    public void abortChannelSelfTests(int channelID) {
        if (getAppData().device.firmware.get().leastwise(Application.FW_V2_5)) {
            // Stops the test with parameter 0, the same stop form the busy action's end step uses,
            // then reads status and progress.
            getUSBThread().sendOutReport(new CommandOutReport(Command.TEST_CHANNEL, (short) 0, new int[]{channelID}));
            getUSBThread().sendOutReport(new GetParamOutReport(GetSetParameter.STATUS, 0));
            getUSBThread().sendOutReport(new GetParamOutReport(GetSetParameter.PROGRESS_VALUE, 0));
        }
    }

    public boolean isAutoServiceMode() {
        return autoServiceMode;
    }

    public void setAutoServiceMode(boolean autoServiceMode) {
        this.autoServiceMode = autoServiceMode;
    }

    public String getServiceLicense() {
        return serviceLicense;
    }

    public void setServiceLicense(String serviceLicense) {
        this.serviceLicense = serviceLicense;
    }

    public String getServicePassphrase() {
        return servicePassphrase;
    }

    public void setServicePassphrase(String servicePassphrase) {
        this.servicePassphrase = servicePassphrase;
    }

    /**
     * Does nothing when the channel is already active. The local value changes first, then the
     * device is told and read back, and the connector loads the channel's settings and reports to
     * onSuccess.
     */
    public void switchChannel(int channelID, final Callback<Boolean, Boolean> onSuccess) {
        if (channelID != appData.device.activeChannel.get()) {
            appData.device.activeChannel.set(channelID);
            ut.sendOutReport(new SetParamOutReport(GetSetParameter.ACTIVE_CHANNEL, 0, channelID));
            ut.sendOutReport(new GetParamOutReport(GetSetParameter.ACTIVE_CHANNEL, 0));
            getConnector().requestChannelSettings(channelID, onSuccess);
        }
    }

    /**
     * Runs queued actions for one firmware type one at a time. handleNextAction takes and starts
     * an action. A start result of true or null ends the action at once, while false keeps it as
     * the current action. handleCurrentAction calls update only when canRunUpdate allows it and
     * ends the action under the same rule.
     */
    private class AppTypeActions {

        /**
         * Fair queue with room for 256 actions; addAction waits up to one second for space.
         */
        private final BlockingQueue<Action> queue = new ArrayBlockingQueue(256, true);
        /**
         * Atomic because additionalRunActions reads isProcessing without taking this object's
         * lock.
         */
        private AtomicBoolean processing = new AtomicBoolean(false);
        /**
         * Action being processed, or null; it is set and cleared only inside the synchronized
         * methods below.
         */
        private Action currentProcessingAction = null;

        public boolean isProcessing() {
            return processing.get();
        }

        public void setProcessing(boolean processing) {
            this.processing.set(processing);
        }

        public boolean hasActions() {
            return !queue.isEmpty();
        }

        public void addAction(Action nextAction) {
            try {
                queue.offer(nextAction, 1000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                System.err.println("QFT AddAction Interrupted Exception");
                ex.printStackTrace();
            }
        }

        public synchronized void handleNextAction() {
            // All three checks must pass, so a second call cannot start another action while one
            // is current.
            if (!isProcessing() && (!queue.isEmpty()) && (currentProcessingAction == null)) {
                try {
                    currentProcessingAction = queue.take();
                    if (currentProcessingAction != null) {
                        setProcessing(true);
                        Boolean startRet = currentProcessingAction.start();
                        // A null result is treated like true: the action ends and the queue moves
                        // on.
                        if (startRet != null) {
                            if (startRet == true) {
                                currentProcessingAction.end();
                                currentProcessingAction = null;
                                setProcessing(false);
                            }
                        } else {
                            currentProcessingAction.end();
                            currentProcessingAction = null;
                            setProcessing(false);
                        }
                    }
                } catch (InterruptedException ex) {
                    System.err.println("QFT HandleAction Interrupted Exception");
                    ex.printStackTrace();
                }
            }
        }

        public synchronized void handleCurrentAction() {
            if (isProcessing() && (currentProcessingAction != null)) {
                // When canRunUpdate returns false, the action stays current and is checked again
                // on the next pass.
                if (currentProcessingAction.canRunUpdate()) {
                    Boolean updRet = currentProcessingAction.update();
                    if (updRet != null) {
                        if (updRet == true) {
                            currentProcessingAction.end();
                            currentProcessingAction = null;
                            setProcessing(false);
                        }
                    } else {
                        currentProcessingAction.end();
                        currentProcessingAction = null;
                        setProcessing(false);
                    }
                }
            }
        }

    }

    /**
     * Holds one queued authenticated command. The params array is stored by reference, and each
     * handshake round builds a new AuthCommand around the reply's array.
     */
    private class AuthCommand {

        final Command cmd;
        final byte[] key;
        final short cmdParam;
        final int params[];
        final Callback<Object, Object> onSuccess;

        protected AuthCommand(Command cmd, short cmdParam, int params[], byte[] key, Callback<Object, Object> onSuccess) {
            this.cmd = cmd;
            this.cmdParam = cmdParam;
            this.params = params;
            this.key = key;
            this.onSuccess = onSuccess;
        }
    }
}
